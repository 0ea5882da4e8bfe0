/*
 * Submits a hail request as a JSON POST and decodes a BongaHailResponse from the reply. The call
 * runs synchronously, checking status, then emptiness, then JSON shape, so each failure throws
 * before decoding is attempted.
 */
package com.telriRen.gov.np.core

import com.telriRen.gov.np.core.Api.BASE
import com.telriRen.gov.np.core.Api.BongaHailRequest
import com.telriRen.gov.np.core.Api.BongaHailResponse
import com.telriRen.gov.np.core.Api.HttpError
import com.telriRen.gov.np.core.Api.client
import com.telriRen.gov.np.core.Api.httpErrorOf
import com.telriRen.gov.np.core.Api.json
import com.telriRen.gov.np.core.Api.maybeAuth
import com.telriRen.gov.np.core.Api.reportSessionExpired
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

// A non-2xx, a 204 or a blank body surfaces as HttpError.
internal fun apiBongaHail(body: BongaHailRequest, path: String): BongaHailResponse {
    val payload = json.encodeToString(BongaHailRequest.serializer(), body)
    val req  = maybeAuth(Request.Builder().url(BASE + path))
        .post(payload.toRequestBody("application/json".toMediaType()))
        .build()
    return client.newCall(req).execute().use { r ->
        if (r.code == 401) reportSessionExpired()
        if (!r.isSuccessful) throw httpErrorOf(r, path)
        val text = r.body?.string().orEmpty()
        // OkHttp counts 200 to 299 as success, so a 204 passes the check above and has to be
        // rejected here explicitly.
        if (r.code == 204 || text.isBlank()) throw HttpError(r.code, path)
        json.decodeFromString(BongaHailResponse.serializer(), text)
    }
}
