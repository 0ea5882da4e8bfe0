/*
 * Follows the same steps as the other POST helpers, typed for AISearchRequest and
 * AISearchResponse: encode, send through Api.maybeAuth, check the status, then decode.
 */
package com.telriRen.gov.np.core

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

internal suspend fun aiSearchPost(body: Api.AISearchRequest, path: String): Api.AISearchResponse {
    val payload = Api.json.encodeToString(Api.AISearchRequest.serializer(), body)
    val req = Api.maybeAuth(Request.Builder().url(Api.BASE + path))
        .post(payload.toRequestBody("application/json".toMediaType()))
        .build()
    // use closes the response on every path, including the throws inside the block.
    return Api.client.newCall(req).execute().use { resp ->
        if (resp.code == 401) Api.reportSessionExpired()
        if (!resp.isSuccessful) throw Api.httpErrorOf(resp, path)
        // A missing body becomes an empty string, which the blank check below turns into an
        // HttpError.
        val text = resp.body?.string().orEmpty()
        if (resp.code == 204 || text.isBlank()) throw Api.HttpError(resp.code, path)
        Api.json.decodeFromString(Api.AISearchResponse.serializer(), text)
    }
}
