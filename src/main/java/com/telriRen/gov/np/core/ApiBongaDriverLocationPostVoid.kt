/*
 * Sends a location report as a JSON POST to BASE plus path and returns nothing on any 2xx status.
 * The request is encoded, passed through maybeAuth, executed on the calling thread and closed, and
 * every failure becomes an exception.
 */
package com.telriRen.gov.np.core

import com.telriRen.gov.np.core.Api.BASE
import com.telriRen.gov.np.core.Api.BongaLocationRequest
import com.telriRen.gov.np.core.Api.client
import com.telriRen.gov.np.core.Api.httpErrorOf
import com.telriRen.gov.np.core.Api.json
import com.telriRen.gov.np.core.Api.maybeAuth
import com.telriRen.gov.np.core.Api.reportSessionExpired
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

// Posts the location and expects no reply body; a 401 reports the expired session before the error is thrown.
internal fun apiBongaDriverLocationPostVoid(body: BongaLocationRequest, path: String) {
    val payload = json.encodeToString(BongaLocationRequest.serializer(), body)
    val req  = maybeAuth(Request.Builder().url(BASE + path))
        .post(payload.toRequestBody("application/json".toMediaType()))
        .build()
    // execute() blocks, so callers must be off the main thread; use closes the response even when
    // the block throws.
    client.newCall(req).execute().use { r ->
        if (r.code == 401) reportSessionExpired()
        if (!r.isSuccessful) throw httpErrorOf(r, path)
    }
}
