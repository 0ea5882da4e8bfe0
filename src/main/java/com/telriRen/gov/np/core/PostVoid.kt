/*
 * POSTs a JSON-serialized body of type B to BASE + path and returns nothing. The reply body is
 * never read, and use closes the response once the status checks pass.
 */
package com.telriRen.gov.np.core

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.encodeToString
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/** Generic JSON POST helper for endpoints whose response body is ignored; any 2xx is success. */
suspend inline fun <reified B> Api.postVoid(path: String, body: B) {
    withContext(Dispatchers.IO) {
        val json = Api.json.encodeToString(body)
        val request = Request.Builder()
            .url(BASE + path)
            .let { maybeAuth(it) }
            .post(json.toRequestBody("application/json".toMediaType()))
            .build()

        client.newCall(request).execute().use { r ->
            if (r.code == 401) reportSessionExpired()
            if (!r.isSuccessful) throw httpErrorOf(r, path)
        }
    }
}
