/*
 * Encodes a CreateStatusReq as JSON, POSTs it to BASE plus path, and returns the created
 * StatusReply decoded from the response body.
 */
package com.telriRen.gov.np.core

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/** POST a new comment; returns the created reply decoded from the response. */
internal suspend fun Api.statusReplyPost(body: Api.CreateStatusReq, path: String): Api.StatusReply {
    val content = json.encodeToString(Api.CreateStatusReq.serializer(), body)
    val req = Api.maybeAuth(Request.Builder().url(BASE + path))
        .post(content.toRequestBody("application/json".toMediaType()))
        .build()
    client.newCall(req).execute().use { resp ->
        if (resp.code == 401) Api.reportSessionExpired()
        if (!resp.isSuccessful) throw Api.httpErrorOf(resp, path)
        val text = resp.body?.string().orEmpty()
        if (resp.code == 204 || text.isBlank()) throw Api.HttpError(resp.code, path)
        // Malformed JSON or a mismatched shape throws a kotlinx serialization exception here.
        return json.decodeFromString(Api.StatusReply.serializer(), text)
    }
}
