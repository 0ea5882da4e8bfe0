/*
 * POSTs a BongaCancelRequest as JSON to Api.BASE plus path and ignores the reply body. A normal
 * return means a 2xx status.
 */
package com.telriRen.gov.np.core

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

internal suspend fun bongaCancelPost(body: Api.BongaCancelRequest, path: String) {
    val payload = Api.json.encodeToString(Api.BongaCancelRequest.serializer(), body)
    val req = Api.maybeAuth(Request.Builder().url(Api.BASE + path))
        .post(payload.toRequestBody("application/json".toMediaType()))
        .build()
    Api.client.newCall(req).execute().use { resp ->
        if (resp.code == 401) Api.reportSessionExpired()
        if (!resp.isSuccessful) throw Api.httpErrorOf(resp, path)
    }
}
