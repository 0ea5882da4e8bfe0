/*
 * Encodes an AddTrustedIpReq as JSON, POSTs it to BASE plus path, and decodes the stored TrustedIp
 * row from the response.
 */
package com.telriRen.gov.np.core

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/** POST a trusted IP; returns the row decoded from the response. */
internal suspend fun Api.trustedIpsAddPost(body: Api.AddTrustedIpReq, path: String): Api.TrustedIp {
    val content = json.encodeToString(Api.AddTrustedIpReq.serializer(), body)
    val req = Api.maybeAuth(Request.Builder().url(BASE + path))
        .post(content.toRequestBody("application/json".toMediaType()))
        .build()
    // execute runs the call synchronously, and use closes the response whether the block returns
    // or throws.
    client.newCall(req).execute().use { resp ->
        if (resp.code == 401) Api.reportSessionExpired()
        if (!resp.isSuccessful) throw Api.httpErrorOf(resp, path)
        val text = resp.body?.string().orEmpty()
        // Empty successes throw HttpError with the status code and path.
        if (resp.code == 204 || text.isBlank()) throw Api.HttpError(resp.code, path)
        return json.decodeFromString(Api.TrustedIp.serializer(), text)
    }
}
