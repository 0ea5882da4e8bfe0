/*
 * POSTs a BongaDriverApplyRequest as JSON to Api.BASE plus path and decodes the reply as a
 * BongaDriverApplyResponse. Unlike the accept and cancel calls, a success with no content is an
 * error here.
 */
package com.telriRen.gov.np.core

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

internal suspend fun bongaDriverApplyPost(body: Api.BongaDriverApplyRequest, path: String): Api.BongaDriverApplyResponse {
    val payload = Api.json.encodeToString(Api.BongaDriverApplyRequest.serializer(), body)
    val req = Api.maybeAuth(Request.Builder().url(Api.BASE + path))
        .post(payload.toRequestBody("application/json".toMediaType()))
        .build()
    return Api.client.newCall(req).execute().use { resp ->
        if (resp.code == 401) Api.reportSessionExpired()
        if (!resp.isSuccessful) throw Api.httpErrorOf(resp, path)
        // The body can be read only once, so the text is kept for both the blank check and
        // decoding.
        val text = resp.body?.string().orEmpty()
        // For example, a 200 with an empty body throws HttpError(200, path) instead of failing
        // inside the decoder.
        if (resp.code == 204 || text.isBlank()) throw Api.HttpError(resp.code, path)
        Api.json.decodeFromString(Api.BongaDriverApplyResponse.serializer(), text)
    }
}
