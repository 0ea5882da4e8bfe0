package com.telriRen.gov.np.core.jhalak

import com.telriRen.gov.np.core.Api
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import okhttp3.Request
import org.json.JSONObject

/** Client for the Jhalak video backend (/v1/jhalak/...): resumable uploads and video records. */
object JhalakApi {

    val json = Json { ignoreUnknownKeys = true; explicitNulls = false; encodeDefaults = true; coerceInputValues = true }

    /** A failed Jhalak call: HTTP [status], the server's error [code] and, for an offset
     *  mismatch, the byte count the server already holds ([received]). */
    class JhalakError(
        val status: Int,
        val code: String?,
        message: String,
        val received: Long? = null,
    ) : Exception(message) {
        val notFound: Boolean get() = status == 404
    }

    /** The details that travel with an upload. */
    @Serializable
    data class Meta(
        val title: String,
        val description: String,
        val tags: List<String>,
        val category: String?,
        val language: String?,
        val visibility: String,
        val comments_enabled: Boolean,
    )

    @Serializable
    data class Video(val id: String)

    @Serializable
    data class UploadInfo(val id: String, val max_chunk_bytes: Long, val received: Long = 0L)

    @Serializable
    data class CreatedUpload(val upload: UploadInfo, val video: Video)

    @Serializable
    data class UploadStatus(val received: Long)

    @Serializable
    data class ChunkResult(val received: Long)

    @Serializable
    private data class NewUpload(val kind: String, val size_bytes: Long, val mime: String, val meta: Meta)

    @Serializable
    private data class VideoEnvelope(val video: Video)

    /** Adds the session's Bearer token, when there is one. */
    fun authed(b: Request.Builder): Request.Builder {
        val t = Api.sessionToken
        if (!t.isNullOrEmpty()) b.header("Authorization", "Bearer $t")
        return b
    }

    /** Maps an error reply (`{"error"|"code", "message", "received"}`) to a [JhalakError]. */
    fun errorOf(code: Int, body: String): JhalakError {
        val o = runCatching { JSONObject(body) }.getOrNull()
        val err = o?.optString("error")?.ifEmpty { o.optString("code") }?.takeIf { it.isNotEmpty() }
        val msg = o?.optString("message")?.takeIf { it.isNotEmpty() } ?: err ?: "HTTP $code"
        val received = o?.takeIf { it.has("received") && !it.isNull("received") }?.optLong("received")
        return JhalakError(code, err, msg, received)
    }

    /** Opens an upload bundle for [sizeBytes] of [mime]; the server creates the video record too. */
    suspend fun createUpload(kind: String, sizeBytes: Long, mime: String, meta: Meta): CreatedUpload =
        withContext(Dispatchers.IO) {
            val body = json.encodeToString(NewUpload.serializer(), NewUpload(kind, sizeBytes, mime, meta))
            json.decodeFromString(CreatedUpload.serializer(), jhalakCall("/v1/jhalak/uploads", body, "POST"))
        }

    /** How many bytes of the bundle the server holds. */
    suspend fun uploadStatus(uploadId: String): UploadStatus = withContext(Dispatchers.IO) {
        json.decodeFromString(UploadStatus.serializer(), jhalakCall("/v1/jhalak/uploads/${enc(uploadId)}", null, "GET"))
    }

    /** Closes a fully sent bundle; the video goes on to processing. */
    suspend fun completeUpload(uploadId: String): Video = withContext(Dispatchers.IO) {
        val text = jhalakCall("/v1/jhalak/uploads/${enc(uploadId)}/complete", null, "POST")
        json.decodeFromString(VideoEnvelope.serializer(), text).video
    }

    /** Deletes one of the user's videos. */
    suspend fun delete(id: String) {
        withContext(Dispatchers.IO) { jhalakCall("/v1/jhalak/videos/${enc(id)}", null, "DELETE") }
    }

    private fun enc(s: String): String = java.net.URLEncoder.encode(s, "UTF-8")
}
