/*
 * POSTs an AIChatRequest as JSON to Api.BASE plus path and decodes the reply body as an
 * AIChatResponse. It throws instead of returning when the reply is an error or empty.
 */
package com.telriRen.gov.np.core

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

internal suspend fun aiChatPost(body: Api.AIChatRequest, path: String): Api.AIChatResponse {
    val payload = Api.json.encodeToString(Api.AIChatRequest.serializer(), body)
    val req = Api.maybeAuth(Request.Builder().url(Api.BASE + path))
        .post(payload.toRequestBody("application/json".toMediaType()))
        .build()
    return Api.client.newCall(req).execute().use { resp ->
        if (resp.code == 401) Api.reportSessionExpired()
        if (!resp.isSuccessful) throw Api.httpErrorOf(resp, path)
        val text = resp.body?.string().orEmpty()
        // A 204, or a 200 whose body is blank, throws HttpError with that success code rather than
        // passing an empty string to the decoder.
        if (resp.code == 204 || text.isBlank()) throw Api.HttpError(resp.code, path)
        Api.json.decodeFromString(Api.AIChatResponse.serializer(), text)
    }
}
