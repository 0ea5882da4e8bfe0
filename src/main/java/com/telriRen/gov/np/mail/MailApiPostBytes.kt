package com.telriRen.gov.np.mail

import com.telriRen.gov.np.core.Api

import java.io.IOException
import java.util.concurrent.TimeUnit

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/** Raw POST of [bytes] to [path] as [mime], or as application/octet-stream
 *  when [mime] doesn't parse. */
internal suspend fun postMailApiBytes(path: String, bytes: ByteArray, mime: String): MailApi.Resp {
    // With no session token, this reports a 401 without any request, and onUnauthorized is not
    // called.
    val token = Api.sessionToken ?: return MailApi.Resp(401, "")
    val req = Request.Builder()
        .url(Api.baseUrl() + path)
        .header("Authorization", "Bearer $token")
        .post(bytes.toRequestBody(mime.toMediaTypeOrNull() ?: "application/octet-stream".toMediaType()))
        .build()
    // Same pinned client and 401 handling, with a five-minute write timeout.
    val upload = Api.pinnedClient().newBuilder()
        .writeTimeout(5, TimeUnit.MINUTES)
        .build()
    return try {
        // use closes the response even when reading the body throws.
        upload.newCall(req).execute().use { r ->
            if (r.code == 401) Api.onUnauthorized()
            MailApi.Resp(r.code, r.body?.string().orEmpty())
        }
    } catch (_: IOException) {
        // Status 0 marks a failed or timed-out upload, as in callMailApi.
        MailApi.Resp(0, "")
    }
}
