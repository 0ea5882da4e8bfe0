/*
 * Performs a GET for one user profile on the IO dispatcher; a 401 is reported as an expired
 * session and then still throws through httpErrorOf.
 */
package com.telriRen.gov.np.core

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.builtins.nullable
import okhttp3.Request

internal suspend fun Api.userGet(path: String): Api.UserProfile? =
    withContext(Dispatchers.IO) {
        val req = maybeAuth(Request.Builder().url(BASE + path)).get().build()
        client.newCall(req).execute().use { resp ->
            if (resp.code == 401) reportSessionExpired()
            if (!resp.isSuccessful) throw httpErrorOf(resp, path)
            val text = resp.body?.string().orEmpty()
            if (resp.code == 204 || text.isBlank()) throw Api.HttpError(resp.code, path)
            // A body of literally null decodes to a null result, since a blank body already threw
            // above.
            json.decodeFromString(Api.UserProfile.serializer().nullable, text)
        }
    }
