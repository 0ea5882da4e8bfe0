/*
 * Serializes any body of type B to JSON, POSTs it to BASE + path and decodes the reply as T. Both
 * type parameters are reified so that kotlinx.serialization can find their serializers at each
 * call site.
 */
package com.telriRen.gov.np.core

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/** Generic JSON POST helper. Throws on non-2xx, 204 or an empty body. */
suspend inline fun <reified B, reified T> Api.post(path: String, body: B): T = withContext(Dispatchers.IO) {
    val json = Api.json.encodeToString(body)
    val request = Request.Builder()
        .url(BASE + path)
        .let { maybeAuth(it) }
        .post(json.toRequestBody("application/json".toMediaType()))
        .build()

    client.newCall(request).execute().use { r ->
        if (r.code == 401) reportSessionExpired()
        if (!r.isSuccessful) throw httpErrorOf(r, path)
        val text = r.body?.string().orEmpty()
        // A 204 No Content reply throws HttpError(204, path) instead of decoding an empty string.
        if (r.code == 204 || text.isBlank()) throw Api.HttpError(r.code, path)
        Api.json.decodeFromString<T>(text)
    }
}
