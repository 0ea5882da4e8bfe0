/*
 * Fetches a JSON array of vault file entries over GET on the IO dispatcher and decodes it,
 * throwing on failed statuses.
 */
package com.telriRen.gov.np.core

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.builtins.ListSerializer
import okhttp3.Request

internal suspend fun Api.vaultListGet(path: String): List<Api.VaultFile> =
    withContext(Dispatchers.IO) {
        val req = maybeAuth(Request.Builder().url(BASE + path)).get().build()
        client.newCall(req).execute().use { resp ->
            if (resp.code == 401) reportSessionExpired()
            if (!resp.isSuccessful) throw httpErrorOf(resp, path)
            val text = resp.body?.string().orEmpty()
            // A 204 or blank body throws, so an empty vault must arrive as "[]".
            if (resp.code == 204 || text.isBlank()) throw Api.HttpError(resp.code, path)
            json.decodeFromString(ListSerializer(Api.VaultFile.serializer()), text)
        }
    }
