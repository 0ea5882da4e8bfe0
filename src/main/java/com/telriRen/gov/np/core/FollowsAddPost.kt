/*
 * Posts a follow: the Api.FollowBody is encoded with Api.json, sent as application/json to
 * Api.BASE plus path, and the reply is decoded as Api.FollowOutcome.
 */
package com.telriRen.gov.np.core

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

internal suspend fun followsAddPost(body: Api.FollowBody, path: String): Api.FollowOutcome {
    val url = Api.BASE + path

    val mediaType = "application/json".toMediaType()
    // Encoding uses the same Api.json instance as decoding, so both directions share its settings.
    val payload = Api.json.encodeToString(Api.FollowBody.serializer(), body)

    val request = Api.maybeAuth(Request.Builder().url(url))
        .post(payload.toRequestBody(mediaType))
        .build()

    val response = Api.client.newCall(request).execute()

    response.use {
        if (response.code == 401) Api.reportSessionExpired()
        if (!response.isSuccessful) throw Api.httpErrorOf(response, path)

        val respBody = response.body?.string() ?: ""
        // OkHttp counts 204 as successful, so this check is what turns a reply with no outcome
        // into Api.HttpError.
        if (response.code == 204 || respBody.isBlank()) {
            throw Api.HttpError(response.code, path)
        }

        return Api.json.decodeFromString(Api.FollowOutcome.serializer(), respBody)
    }
}
