/*
 * Fetches the meetings list at BASE + path and decodes a JSON array into Meeting items; a 401
 * calls reportSessionExpired before the non-2xx throw.
 */
package com.telriRen.gov.np.core

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.decodeFromString
import okhttp3.Request

/** Meetings GET. Returns a list of Meeting. */
suspend fun Api.meetings(path: String): List<Api.Meeting> = withContext(Dispatchers.IO) {
    val request = Request.Builder()
        .url(BASE + path)
        .let { maybeAuth(it) }
        .get()
        .build()

    client.newCall(request).execute().use { r ->
        if (r.code == 401) reportSessionExpired()
        if (!r.isSuccessful) throw httpErrorOf(r, path)
        val text = r.body?.string().orEmpty()
        // An empty JSON array "[]" is not blank, so it decodes to an empty list instead of
        // throwing.
        if (r.code == 204 || text.isBlank()) throw Api.HttpError(r.code, path)
        json.decodeFromString<List<Api.Meeting>>(text)
    }
}
