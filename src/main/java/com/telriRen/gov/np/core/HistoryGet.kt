/*
 * Fetches the history resource at BASE + path on the IO dispatcher and decodes a HistoryResponse;
 * a 401 calls reportSessionExpired, then any non-2xx status, a 204 or a blank body throws.
 */
package com.telriRen.gov.np.core

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.decodeFromString
import okhttp3.Request

/** History GET. Returns HistoryResponse. */
suspend fun Api.history(path: String): Api.HistoryResponse = withContext(Dispatchers.IO) {
    val request = Request.Builder()
        .url(BASE + path)
        .let { maybeAuth(it) }
        .get()
        .build()

    client.newCall(request).execute().use { r ->
        if (r.code == 401) reportSessionExpired()
        if (!r.isSuccessful) throw httpErrorOf(r, path)
        val text = r.body?.string().orEmpty()
        // OkHttp counts 204 as successful, so it has to be rejected here explicitly.
        if (r.code == 204 || text.isBlank()) throw Api.HttpError(r.code, path)
        json.decodeFromString<Api.HistoryResponse>(text)
    }
}
