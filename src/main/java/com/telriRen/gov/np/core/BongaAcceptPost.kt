/*
 * POSTs a BongaAcceptRequest as JSON to Api.BASE plus path and returns nothing. Only the status is
 * checked, and any reply body is left unread.
 */
package com.telriRen.gov.np.core

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

internal suspend fun bongaAcceptPost(body: Api.BongaAcceptRequest, path: String) {
    val payload = Api.json.encodeToString(Api.BongaAcceptRequest.serializer(), body)
    val req = Api.maybeAuth(Request.Builder().url(Api.BASE + path))
        .post(payload.toRequestBody("application/json".toMediaType()))
        .build()
    Api.client.newCall(req).execute().use { resp ->
        if (resp.code == 401) Api.reportSessionExpired()
        // Errors surface only as exceptions, so a normal return tells the caller the request got a
        // 2xx status.
        if (!resp.isSuccessful) throw Api.httpErrorOf(resp, path)
    }
}
