package com.telriRen.gov.np.core

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/** Call a server endpoint with the given HTTP `method` and return the raw
 *  response text. `jsonBody` is sent as the request body (`{}` when absent)
 *  for every method except GET; unknown methods are sent as POST. A non-2xx
 *  throws a `ServerError` holding the server's short reason when it sent one,
 *  otherwise a code-distinguished sentence. */
suspend fun rawJson(path: String, jsonBody: String?, method: String): String = withContext(Dispatchers.IO) {
        val reqBuilder = Api.maybeAuth(Request.Builder().url(Api.BASE + path))
        // OkHttp requires a body for POST and PUT, so a missing jsonBody becomes "{}".
        val body = (jsonBody ?: "{}").toRequestBody("application/json".toMediaType())
        // DELETE carries a body only when the caller passed one.
        when (method) {
            "GET" -> reqBuilder.get()
            "DELETE" -> if (jsonBody == null) reqBuilder.delete() else reqBuilder.delete(body)
            "PUT" -> reqBuilder.put(body)
            else -> reqBuilder.post(body)
        }
        val req = reqBuilder.build()
        // execute() blocks, hence the IO dispatcher; use closes the response even when an error is
        // thrown.
        Api.client.newCall(req).execute().use { resp ->
            if (resp.code == 401) Api.reportSessionExpired()
            // The body is read once, before the status check, because it can be consumed only once
            // and both the error and success paths need it.
            val text = resp.body?.string().orEmpty()
            if (!resp.isSuccessful) {
                // Keep the backend's reason when its body is a short,
                // non-HTML message; fall back to a code-distinguished
                // sentence.
                var msg = text.trim()
                // A body over 300 chars or starting with "<", such as an HTML error page, gives no
                // usable reason.
                if (msg.isEmpty() || msg.length > 300 || msg.startsWith("<")) msg = when (resp.code) {
                    401 -> "Your session expired. Sign in again."
                    403 -> "You don't have access to this."
                    404 -> "Not found."
                    409 -> "That changed just now. Refresh and try again."
                    413 -> "That file is too large."
                    429 -> "Too many attempts. Wait a moment and try again."
                    in 500..599 -> "The server had a problem. Try again shortly."
                    else -> "Request failed (${resp.code})."
                }
                throw Api.ServerError(resp.code, path, msg)
            }
            text
        }
    }
