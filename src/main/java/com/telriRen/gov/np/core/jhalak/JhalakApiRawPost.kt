/*
 * Uploads a byte array as the raw request body of an authorized POST and reports upload progress
 * as it goes. A custom RequestBody writes the bytes in 64 KiB slices and calls onProgress with the
 * fraction sent after each slice. The request goes through a copy of the pinned client with longer
 * write and read timeouts. The response is handled as in jhalakCall: its body is read as text, a
 * 401 calls Api.onUnauthorized, and a non-2xx status throws JhalakApi.errorOf.
 */
package com.telriRen.gov.np.core.jhalak

import com.telriRen.gov.np.core.Api
import java.util.concurrent.TimeUnit
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody
import okio.BufferedSink

/** Progress-streamed raw-body upload. Throws on non-2xx like call(). */
internal fun jhalakRawPost(
    mime: String, path: String, bytes: ByteArray, onProgress: (Float) -> Unit,
): String {
    val ct = (if (mime.isNotBlank()) mime else "application/octet-stream").toMediaType()
    val streaming = object : RequestBody() {
        override fun contentType(): MediaType = ct
        override fun contentLength(): Long = bytes.size.toLong()
        override fun writeTo(sink: BufferedSink) {
            var off = 0
            while (off < bytes.size) {
                val n = minOf(64 * 1024, bytes.size - off)
                sink.write(bytes, off, n)
                off += n
                // For 150,000 bytes the slices are 65,536, 65,536 and 18,928, giving progress of
                // about 0.437, 0.874 and 1.0. An empty array never enters the loop, so onProgress
                // is not called.
                onProgress(off.toFloat() / bytes.size)
            }
        }
    }
    // newBuilder keeps the pinned client's certificate pinner and changes only these two timeouts.
    val client = Api.pinnedClient().newBuilder()
        .writeTimeout(120, TimeUnit.SECONDS)
        .readTimeout(180, TimeUnit.SECONDS)
        .build()
    val req = JhalakApi.authed(Request.Builder().url(Api.baseUrl() + path))
        .header("Accept", "application/json")
        .post(streaming).build()
    val resp = client.newCall(req).execute()
    val text: String; resp.use {
        text = it.body?.string().orEmpty()
        if (it.code == 401) Api.onUnauthorized()
        if (!it.isSuccessful) throw JhalakApi.errorOf(it.code, text)
    }
    return text
}
