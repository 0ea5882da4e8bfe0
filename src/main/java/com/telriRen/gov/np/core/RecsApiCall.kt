/*
 * Builds and runs one JSON request against the recs backend and returns the reply text, throwing
 * RecsApi.RecsError on failure.
 */
package com.telriRen.gov.np.core

import kotlin.io.use
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

internal suspend fun callRecsApi(path: String, bodyText: String?, method: String): String {
    val builder = Request.Builder()
        .url(Api.baseUrl() + path)
        .header("Accept", "application/json")
    Api.sessionToken?.takeIf { it.isNotEmpty() }?.let { builder.header("Authorization", "Bearer $it") }
    // A null bodyText is sent as "{}", but only PUT and POST attach the body.
    val body = (bodyText ?: "{}").toRequestBody("application/json".toMediaType())
    // Any other method string, lowercase ones included, falls through to POST.
    when (method) {
        "GET" -> builder.get()
        "PUT" -> builder.put(body)
        "DELETE" -> builder.delete()
        else -> builder.post(body)
    }
    Api.pinnedClient().newCall(builder.build()).execute().use { resp ->
        val text = resp.body?.string() ?: ""
        // The status check runs before the HTML check, so a failing HTML reply keeps its real
        // code.
        if (!resp.isSuccessful) throw RecsApi.RecsError(resp.code, path)
        if (text.trimStart().startsWith("<")) throw RecsApi.RecsError(404, path) // an HTML reply means the route is missing
        return text
    }
}
