package com.telriRen.gov.np.core.jhalak

import androidx.compose.ui.graphics.Color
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

    /** Who the relationship data on a [Person] describes, as the server sees it from the viewer. */
    @Serializable
    data class Relationship(val i_blocked: Boolean = false)

    /** A user as Jhalak shows them: owner of a video, story or stream, or a comment author. */
    @Serializable
    data class Person(
        val user_id: String = "",
        val handle: String = "",
        val display_name: String? = null,
        val avatar_photo_id: String? = null,
        val relationship_to_subject: Relationship? = null,
    ) {
        /** The display name, falling back to the handle. */
        val displayName: String get() = display_name?.takeIf { it.isNotBlank() } ?: handle.trimStart('@')
        /** The handle with one leading '@'. */
        val handleText: String get() = "@" + handle.trimStart('@')
    }

    @Serializable
    data class Counts(val views: Long = 0, val likes: Long = 0, val comments: Long = 0)

    /** The viewer's own relation to a video. */
    @Serializable
    data class VideoViewer(val is_owner: Boolean = false, val liked: Boolean = false, val seen: Boolean = false)

    /** How a video was made: [label] (captured, ai_declared, ai_detected_c2pa, edited, reupload) and its disclosure texts. */
    @Serializable
    data class Authenticity(
        val label: String = "",
        val chip_text: String? = null,
        val title: String? = null,
        val detail: String? = null,
        val c2pa: Boolean = false,
    ) {
        val chipText: String? get() = chip_text?.takeIf { it.isNotBlank() }
    }

    /** A clip, story or long video; [kind] is clip / story / video, [status] ready / processing / uploading / failed / removed. */
    @Serializable
    data class Video(
        val id: String,
        val kind: String = "video",
        val status: String = "",
        val title: String = "",
        val description: String = "",
        val tags: List<String> = emptyList(),
        val category: String? = null,
        val language: String? = null,
        val visibility: String = "public",
        val comments_enabled: Boolean = true,
        val audience_association_ids: List<String> = emptyList(),
        val owner: Person = Person(),
        val counts: Counts = Counts(),
        val viewer: VideoViewer = VideoViewer(),
        val width: Int = 0,
        val height: Int = 0,
        val duration_ms: Long? = null,
        val hls_url: String? = null,
        val poster_url: String? = null,
        val photo_url: String? = null,
        val created_at_ms: Long = 0L,
        val published_at_ms: Long? = null,
        val expires_at_ms: Long? = null,
        val fail_reason: String? = null,
        val sound: Sound? = null,
        val sound_id: String? = null,
        val sound_unavailable: Boolean = false,
        val original_sound_id: String? = null,
        val authenticity: Authenticity? = null,
    ) {
        val hlsUrl: String? get() = hls_url?.takeIf { it.isNotBlank() }?.let { abs(it) }
        val posterUrl: String? get() = poster_url?.takeIf { it.isNotBlank() }?.let { abs(it) }
        val photoUrl: String? get() = photo_url?.takeIf { it.isNotBlank() }?.let { abs(it) }
        /** A story or clip that is a still photo rather than a video stream. */
        val isPhoto: Boolean get() = photoUrl != null && hlsUrl == null
        val isReady: Boolean get() = status == "ready"
        /** The sound used by this video: the resolved track's id, else the original-sound id. */
        val soundId: String? get() = sound?.id ?: sound_id ?: original_sound_id
        val shareUrl: String get() = shareUrl(id)
    }

    /** One person's stories in the tray; [has_unseen] when any is not seen yet. */
    @Serializable
    data class TrayEntry(
        val user: Person,
        val has_unseen: Boolean = false,
        val stories: List<Video> = emptyList(),
    )

    /** Where a library sound comes from and under which licence. */
    @Serializable
    data class LicenseInfo(
        val source_url: String? = null,
        val license: String? = null,
        val author: String? = null,
        val text_source: String? = null,
    )

    /** The viewer's own relation to a sound. */
    @Serializable
    data class SoundViewer(val is_owner: Boolean = false, val saved: Boolean = false)

    /** A sound to use in clips; [kind] is original / library / upload, [status] "active" when usable. */
    @Serializable
    data class Sound(
        val id: String,
        val title: String = "",
        val title_ne: String? = null,
        val artist_display: String = "",
        val kind: String = "original",
        val category: String? = null,
        val moods: List<String> = emptyList(),
        val visibility: String = "public",
        val status: String = "active",
        val uses_count: Long = 0,
        val duration_ms: Long = 0,
        val preview_url: String? = null,
        val audio_url: String? = null,
        val creator: Person? = null,
        val license: String? = null,
        val license_info: LicenseInfo? = null,
        val viewer: SoundViewer = SoundViewer(),
    ) {
        val previewUrl: String? get() = preview_url?.takeIf { it.isNotBlank() }?.let { abs(it) }
        val audioUrl: String? get() = audio_url?.takeIf { it.isNotBlank() }?.let { abs(it) }
        val creatorUserId: String? get() = creator?.user_id?.takeIf { it.isNotBlank() }
        /** "@handle" of the creator, else the artist credit. */
        val creatorLabel: String get() = creator?.handleText ?: artist_display
        val isUpload: Boolean get() = kind == "upload"
        /** A label and colour for a sound that is not active (shown to its owner), or null. */
        fun statusBadge(): Pair<String, Color>? = when (status) {
            "active" -> null
            "removed" -> "Removed" to Color(0xFFB3261E)
            else -> status.replaceFirstChar { it.uppercase() } to Color(0xFF8A6D1F)
        }
    }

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

    /** Resolves a server path against the API base; absolute URLs pass through. */
    fun abs(url: String): String = if (url.startsWith("http")) url else Api.baseUrl() + url

    /** The public web link to a video (the same /next/jhalak/v/<id> page NativeLinks opens). */
    fun shareUrl(id: String): String = "${Api.baseUrl()}/next/jhalak/v/${enc(id)}"

    private fun enc(s: String): String = java.net.URLEncoder.encode(s, "UTF-8")
}
