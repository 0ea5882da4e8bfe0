/*
 * Fetches a JSON array of user profiles over GET on the IO dispatcher, decoding each element with
 * the UserProfile serializer.
 */
package com.telriRen.gov.np.core

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.builtins.ListSerializer
import okhttp3.Request

internal suspend fun Api.usersListGet(path: String): List<Api.UserProfile> =
    withContext(Dispatchers.IO) {
        val req = maybeAuth(Request.Builder().url(BASE + path)).get().build()
        client.newCall(req).execute().use { resp ->
            if (resp.code == 401) reportSessionExpired()
            if (!resp.isSuccessful) throw httpErrorOf(resp, path)
            val text = resp.body?.string().orEmpty()
            if (resp.code == 204 || text.isBlank()) throw Api.HttpError(resp.code, path)
            json.decodeFromString(ListSerializer(Api.UserProfile.serializer()), text)
        }
    }
