/*
 * Sends a JSON request with the chosen method and returns the raw status and body without throwing
 * on HTTP errors, leaving status handling to the caller.
 */
package com.telriRen.gov.np.core

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

internal suspend fun Api.v2Request(path: String, jsonBody: String?, method: String): Api.V2Response = withContext(Dispatchers.IO) {
    val req = maybeAuth(Request.Builder().url(BASE + path))
    val body = (jsonBody ?: "{}").toRequestBody("application/json".toMediaType())
    // Any method other than GET or PUT is sent as POST; a null body is sent as "{}", and GET
    // carries none.
    when (method) {
        "GET"  -> req.get()
        "PUT"  -> req.put(body)
        else   -> req.post(body)
    }
    val (code, respText) = client.newCall(req.build()).execute().use { resp ->
        val text = resp.body?.string().orEmpty()
        if (resp.code == 401) {
            var err = ""
            // A body that is not a JSON object leaves err empty, so no session report is made.
            try { err = JSONObject(text).optString("err") } catch (_: Throwable) {}
            // Only err=auth marks a rejected session; other 401 errors are application errors.
            if (err == "auth") reportSessionExpired()
        }
        Pair(resp.code, text)
    }
    Api.V2Response(code, respText)
}
