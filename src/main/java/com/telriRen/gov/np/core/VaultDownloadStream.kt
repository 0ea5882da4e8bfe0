/*
 * Streams a vault file's download body to the caller's consume callback on the IO dispatcher, with
 * caching disabled for the request.
 */
package com.telriRen.gov.np.core

import java.io.InputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request

internal suspend fun Api.vaultDownloadStream(fileId: String, consume: (InputStream) -> Unit) = run {
    val path = "/v1/vault/${enc(fileId)}/download"
    withContext(Dispatchers.IO) {
        val req = maybeAuth(Request.Builder().url(BASE + path))
            .header("Cache-Control", "no-store").get().build()
        client.newCall(req).execute().use { resp ->
            if (resp.code == 401) reportSessionExpired()
            if (!resp.isSuccessful) throw httpErrorOf(resp, path)
            // The stream is closed once consume returns, so consume must finish reading inside the
            // call; a missing body throws.
            resp.body?.byteStream()?.use { consume(it) }
                ?: throw Api.HttpError(resp.code, path)
        }
    }
}
