/*
 * Sends a reaction as a JSON POST to BASE plus path and decodes the required response body as a
 * ReactResult; failures and empty bodies throw.
 */
package com.telriRen.gov.np.core

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/** POST a reaction; the response body is required and decoded. */
internal suspend fun Api.statusReactReplyPost(body: Api.ReactReq, path: String): Api.ReactResult {
    val content = json.encodeToString(Api.ReactReq.serializer(), body)
    val req = Api.maybeAuth(Request.Builder().url(BASE + path))
        .post(content.toRequestBody("application/json".toMediaType()))
        .build()
    client.newCall(req).execute().use { resp ->
        if (resp.code == 401) Api.reportSessionExpired()
        if (!resp.isSuccessful) throw Api.httpErrorOf(resp, path)
        val text = resp.body?.string().orEmpty()
        if (resp.code == 204 || text.isBlank()) throw Api.HttpError(resp.code, path)
        return json.decodeFromString(Api.ReactResult.serializer(), text)
    }
}
