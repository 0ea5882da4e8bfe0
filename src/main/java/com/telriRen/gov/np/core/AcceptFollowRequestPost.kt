/*
 * Serializes the body to JSON, POSTs it to Api.BASE plus path and decodes the reply as a
 * FollowRequestOutcome. A 401, any non-2xx status or an empty success all end in an exception.
 */
package com.telriRen.gov.np.core

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

internal suspend fun acceptFollowRequestPost(body: Api.NoBody, path: String): Api.FollowRequestOutcome {
    val payload = Api.json.encodeToString(Api.NoBody.serializer(), body)
    val req = Api.maybeAuth(Request.Builder().url(Api.BASE + path))
        .post(payload.toRequestBody("application/json".toMediaType()))
        .build()
    return Api.client.newCall(req).execute().use { resp ->
        if (resp.code == 401) Api.reportSessionExpired()
        if (!resp.isSuccessful) throw Api.httpErrorOf(resp, path)
        val text = resp.body?.string().orEmpty()
        if (resp.code == 204 || text.isBlank()) throw Api.HttpError(resp.code, path)
        Api.json.decodeFromString(Api.FollowRequestOutcome.serializer(), text)
    }
}
