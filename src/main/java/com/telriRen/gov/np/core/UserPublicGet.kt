/*
 * Fetches a public profile with the same GET, status and decode steps as the user profile call,
 * differing only in the serializer.
 */
package com.telriRen.gov.np.core

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.builtins.nullable
import okhttp3.Request

internal suspend fun Api.userPublicGet(path: String): Api.PublicProfile? =
    withContext(Dispatchers.IO) {
        val req = maybeAuth(Request.Builder().url(BASE + path)).get().build()
        client.newCall(req).execute().use { resp ->
            if (resp.code == 401) reportSessionExpired()
            if (!resp.isSuccessful) throw httpErrorOf(resp, path)
            val text = resp.body?.string().orEmpty()
            // Reading the body with string() consumes it, so the blank check and the decode share
            // this one text value.
            if (resp.code == 204 || text.isBlank()) throw Api.HttpError(resp.code, path)
            json.decodeFromString(Api.PublicProfile.serializer().nullable, text)
        }
    }
