package com.telriRen.gov.np.core

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request

/** GET a server endpoint and return the raw response bytes, refusing a body
 *  whose declared length exceeds `maxBytes`. A non-2xx carries the server's
 *  short reason when it sent one, otherwise a code-distinguished sentence. */
suspend fun rawBytes(path: String, maxBytes: Long): ByteArray = withContext(Dispatchers.IO) {
        val req = Api.maybeAuth(Request.Builder().url(Api.BASE + path))
            .header("Cache-Control", "no-store")
            .get()
            .build()
        // use closes the response on every path, including each throw below.
        Api.client.newCall(req).execute().use { resp ->
            if (resp.code == 401) Api.reportSessionExpired()
            val body = resp.body
            if (!resp.isSuccessful) {
                var msg = body?.string()?.trim().orEmpty()
                // A blank body, one over 300 chars, or an HTML page starting with "<" is replaced
                // by a fixed sentence.
                if (msg.isEmpty() || msg.length > 300 || msg.startsWith("<")) msg = when (resp.code) {
                    401 -> "Your session expired. Sign in again."
                    404 -> "This document is no longer available."
                    else -> "Couldn't load the document (${resp.code})."
                }
                throw Api.ServerError(resp.code, path, msg)
            }
            val served = body ?: throw Api.ServerError(resp.code, path, "Empty response.")
            // Reject on the Content-Length header before buffering any bytes.
            if (served.contentLength() > maxBytes) {
                throw Api.ServerError(resp.code, path, "That file is too large.")
            }
            served.bytes()
        }
    }
