/*
 * Sends an offer as a JSON POST and succeeds silently on any 2xx status. The reply body is never
 * read, so a 200 with content and a 204 are treated alike.
 */
package com.telriRen.gov.np.core

import com.telriRen.gov.np.core.Api.BASE
import com.telriRen.gov.np.core.Api.BongaOfferRequest
import com.telriRen.gov.np.core.Api.client
import com.telriRen.gov.np.core.Api.httpErrorOf
import com.telriRen.gov.np.core.Api.json
import com.telriRen.gov.np.core.Api.maybeAuth
import com.telriRen.gov.np.core.Api.reportSessionExpired
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

// Posts the offer and expects no reply body.
internal fun apiBongaOfferPostVoid(body: BongaOfferRequest, path: String) {
    val payload = json.encodeToString(BongaOfferRequest.serializer(), body)
    val req  = maybeAuth(Request.Builder().url(BASE + path))
        .post(payload.toRequestBody("application/json".toMediaType()))
        .build()
    client.newCall(req).execute().use { r ->
        if (r.code == 401) reportSessionExpired()
        // A 401 also reaches this check if reportSessionExpired returns, so the caller still sees
        // an exception.
        if (!r.isSuccessful) throw httpErrorOf(r, path)
    }
}
