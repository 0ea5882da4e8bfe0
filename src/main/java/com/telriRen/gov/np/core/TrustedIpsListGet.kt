/*
 * Performs a GET for a JSON array of trusted IPs on the IO dispatcher and decodes it, throwing on
 * any failed status.
 */
package com.telriRen.gov.np.core

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.builtins.ListSerializer
import okhttp3.Request

internal suspend fun Api.trustedIpsListGet(path: String): List<Api.TrustedIp> =
    withContext(Dispatchers.IO) {
        val req = maybeAuth(Request.Builder().url(BASE + path)).get().build()
        client.newCall(req).execute().use { resp ->
            if (resp.code == 401) reportSessionExpired()
            if (!resp.isSuccessful) throw httpErrorOf(resp, path)
            val text = resp.body?.string().orEmpty()
            // A 204 or blank body throws instead of meaning an empty list; only "[]" decodes to an
            // empty result.
            if (resp.code == 204 || text.isBlank()) throw Api.HttpError(resp.code, path)
            json.decodeFromString(ListSerializer(Api.TrustedIp.serializer()), text)
        }
    }
