/*
 * Fetches BASE + path and decodes a MeetStatusResponse object, running the blocking OkHttp execute
 * on Dispatchers.IO so that the caller's thread is not held.
 */
package com.telriRen.gov.np.core

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.decodeFromString
import okhttp3.Request

/** Meetings GET expecting MeetStatusResponse. */
suspend fun Api.meetingsStatus(path: String): Api.MeetStatusResponse = withContext(Dispatchers.IO) {
    val request = Request.Builder()
        .url(BASE + path)
        .let { maybeAuth(it) }
        .get()
        .build()

    client.newCall(request).execute().use { r ->
        if (r.code == 401) reportSessionExpired()
        if (!r.isSuccessful) throw httpErrorOf(r, path)
        val text = r.body?.string().orEmpty()
        // This check is needed because OkHttp treats 204 as successful, so a 204 gets past the
        // isSuccessful check above.
        if (r.code == 204 || text.isBlank()) throw Api.HttpError(r.code, path)
        json.decodeFromString<Api.MeetStatusResponse>(text)
    }
}
