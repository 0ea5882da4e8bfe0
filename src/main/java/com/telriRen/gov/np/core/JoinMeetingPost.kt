/*
 * Joins a meeting by POSTing the serialized EmptyBody as JSON to BASE + path and decoding a
 * MeetJoinResponse, with the same handling as the GET calls for a 401, a non-2xx status, a 204 and
 * a blank body.
 */
package com.telriRen.gov.np.core

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.decodeFromString
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/** POSTs an empty JSON body and decodes MeetJoinResponse; 204 or an empty body is an HttpError. */
suspend fun Api.joinMeeting(body: Api.EmptyBody, path: String): Api.MeetJoinResponse = withContext(Dispatchers.IO) {
    // This local String shadows Api.json, so the decoder below names Api.json in full.
    val json = Api.json.encodeToString(Api.EmptyBody.serializer(), body)
    val request = Request.Builder()
        .url(BASE + path)
        .let { maybeAuth(it) }
        .post(json.toRequestBody("application/json".toMediaType()))
        .build()

    client.newCall(request).execute().use { r ->
        if (r.code == 401) reportSessionExpired()
        if (!r.isSuccessful) throw httpErrorOf(r, path)
        val text = r.body?.string().orEmpty()
        // A 200 whose body is only whitespace also fails here, as HttpError(200, path).
        if (r.code == 204 || text.isBlank()) {
            throw Api.HttpError(r.code, path)
        }
        Api.json.decodeFromString<Api.MeetJoinResponse>(text)
    }
}
