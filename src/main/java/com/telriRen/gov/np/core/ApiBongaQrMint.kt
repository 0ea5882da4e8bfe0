/*
 * Posts a BongaQrMintRequest as JSON and decodes a BongaQrMintResponse from the reply. It follows
 * the same sequence as the hail call: encode, maybeAuth, execute, validate. Everything runs on the
 * calling thread and ends in either a decoded response or an exception.
 */
package com.telriRen.gov.np.core

import com.telriRen.gov.np.core.Api.BASE
import com.telriRen.gov.np.core.Api.BongaQrMintRequest
import com.telriRen.gov.np.core.Api.BongaQrMintResponse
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
internal fun apiBongaQrMint(body: BongaQrMintRequest, path: String): BongaQrMintResponse {
    // Encoding happens before any network work, so a serialization failure throws without sending
    // a request.
    val payload = json.encodeToString(BongaQrMintRequest.serializer(), body)
    val req  = maybeAuth(Request.Builder().url(BASE + path))
        .post(payload.toRequestBody("application/json".toMediaType()))
        .build()
    return client.newCall(req).execute().use { r ->
        if (r.code == 401) reportSessionExpired()
        if (!r.isSuccessful) throw httpErrorOf(r, path)
        val text = r.body?.string().orEmpty()
        if (r.code == 204 || text.isBlank()) throw HttpError(r.code, path)
        // The decode runs inside use, so the response stays open until parsing finishes.
        json.decodeFromString(BongaQrMintResponse.serializer(), text)
    }
}
