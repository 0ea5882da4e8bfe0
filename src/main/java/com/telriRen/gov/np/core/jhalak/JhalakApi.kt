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
        val body: String = "",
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
        /** The sound laid under a clip, when one was picked. */
        val sound_id: String? = null,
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

    /** A story reply could not go through because the two people are not connected. */
    class NotConnectedException(message: String) : Exception(message)

    /** One page of a cursor-paged list; [next_cursor] is null on the last page. */
    @Serializable
    data class Page<T>(val items: List<T> = emptyList(), val next_cursor: String? = null)

    @Serializable
    data class Comment(val id: String, val author: Person = Person(), val body: String = "", val created_at_ms: Long = 0L)

    /** A live stream; [status] is "live" while on air and "ended" after. */
    @Serializable
    data class Live(
        val id: String,
        val status: String = "",
        val title: String = "",
        val owner: Person = Person(),
        val chat_enabled: Boolean = true,
        val viewer_count: Long? = null,
        val started_at_ms: Long = 0L,
        val peak_viewers: Long? = null,
    )

    /** Where and with which token to join a stream's LiveKit room. */
    @Serializable
    data class LiveKit(val url: String, val token: String)

    /** The answer to going live: the new stream and the broadcaster's room access. */
    @Serializable
    data class GoLive(val live: Live, val livekit: LiveKit)

    /** A viewer's room access to a stream, and whether they may chat. */
    @Serializable
    data class LiveToken(val can_chat: Boolean = false, val livekit: LiveKit)

    @Serializable
    data class ViewResult(val views: Long = 0)

    @Serializable
    data class LikeResult(val liked: Boolean, val likes: Long = 0)

    @Serializable
    data class StoryViewer(val user: Person, val seen_at_ms: Long = 0L)

    /** Who has seen one of the viewer's stories. */
    @Serializable
    data class StoryViewers(val count: Long = 0, val viewers: List<StoryViewer> = emptyList())

    @Serializable
    data class UserStories(val stories: List<Video> = emptyList())

    /** The details an owner may change on an uploaded video. */
    @Serializable
    data class UploadEdit(
        val title: String,
        val description: String,
        val tags: List<String>,
        val visibility: String,
        val comments_enabled: Boolean,
        val audience_association_ids: List<String> = emptyList(),
    )

    /** A colour recipe for a clip: a named [preset] plus adjustments (-1..1; vignette 0..1). */
    @Serializable
    data class FilterSpec(
        val preset: String = "none",
        val brightness: Float = 0f,
        val contrast: Float = 0f,
        val saturation: Float = 0f,
        val warmth: Float = 0f,
        val vignette: Float = 0f,
    )

    @Serializable
    data class SoundCategory(val id: String, val title: String = "", val title_ne: String? = null)

    /** An uploaded sound file not yet published. */
    @Serializable
    data class SoundDraft(val id: String, val duration_ms: Long = 0L, val audio_url: String? = null) {
        val audioUrl: String? get() = audio_url?.takeIf { it.isNotBlank() }?.let { abs(it) }
    }

    /** The viewer's sound-upload limits and standing. */
    @Serializable
    data class SoundUploadStatus(
        val max_duration_ms: Long,
        val min_duration_ms: Long,
        val max_bytes: Long,
        val daily_limit: Int,
        val uploads_today: Int = 0,
        val suspended: Boolean = false,
        val strikes: Int = 0,
    )

    /** What publishing a sound draft sends: titles, category, moods, who may use it, the kept range and the rights box. */
    @Serializable
    data class SoundPublish(
        val title: String,
        val title_ne: String?,
        val category: String,
        val moods: List<String>,
        val visibility: String,
        val trimStart: Long,
        val trimEnd: Long,
        val rights: Boolean,
    )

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

    @Serializable private data class TrayEnvelope(val tray: List<TrayEntry> = emptyList())
    @Serializable private data class LivesEnvelope(val lives: List<Live> = emptyList())
    @Serializable private data class LiveEnvelope(val live: Live)
    @Serializable private data class CommentEnvelope(val comment: Comment)
    @Serializable private data class SoundEnvelope(val sound: Sound)
    @Serializable private data class SoundDraftEnvelope(val draft: SoundDraft)
    @Serializable private data class CategoriesEnvelope(val categories: List<SoundCategory> = emptyList())
    @Serializable private data class UrlEnvelope(val url: String)
    @Serializable private data class SavedEnvelope(val saved: Boolean)
    @Serializable private data class ExistingEnvelope(val existing: Sound? = null)
    @Serializable private data class NewLive(val title: String, val visibility: String, val chat_enabled: Boolean)
    @Serializable private data class NewComment(val body: String)
    @Serializable private data class StoryReply(val text: String)
    @Serializable private data class CommentsSwitch(val comments_enabled: Boolean)
    @Serializable private data class EditUploadBody(val edit: UploadEdit, val analyze: Boolean, val analysis: JhalakCaptions.Analysis? = null)
    @Serializable private data class SoundEdit(
        val title: String, val title_ne: String?, val category: String?, val moods: List<String>, val visibility: String,
    )
    @Serializable private data class SoundReport(
        val reason: String, val note: String, val claimant: String, val original: String,
    )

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
        return JhalakError(code, err, msg, received, body)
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

    // ---------- Videos and feeds ----------

    private suspend fun get(path: String): String = withContext(Dispatchers.IO) { jhalakCall(path, null, "GET") }

    private suspend fun post(path: String, body: String?): String = withContext(Dispatchers.IO) { jhalakCall(path, body, "POST") }

    private fun query(vararg kv: Pair<String, Any?>): String =
        kv.filter { it.second != null }.joinToString("&", prefix = "?") { "${it.first}=${enc(it.second.toString())}" }

    private fun videoPage(text: String): Page<Video> = json.decodeFromString(Page.serializer(Video.serializer()), text)

    /** One video by id. */
    suspend fun video(id: String): Video =
        json.decodeFromString(VideoEnvelope.serializer(), get("/v1/jhalak/videos/${enc(id)}")).video

    /** The long-video feed. */
    suspend fun feed(limit: Int = 20, cursor: String? = null): Page<Video> =
        videoPage(get("/v1/jhalak/feed" + query("limit" to limit, "cursor" to cursor)))

    /** The clips feed. */
    suspend fun clipsFeed(limit: Int = 20, cursor: String? = null): Page<Video> =
        videoPage(get("/v1/jhalak/clips" + query("limit" to limit, "cursor" to cursor)))

    /** A user's published videos of [kind]. */
    suspend fun userVideos(userId: String, kind: String, limit: Int = 20, cursor: String? = null): Page<Video> =
        videoPage(get("/v1/jhalak/users/${enc(userId)}/videos" + query("kind" to kind, "limit" to limit, "cursor" to cursor)))

    /** A user's live stories. */
    suspend fun userStories(userId: String): UserStories =
        json.decodeFromString(UserStories.serializer(), get("/v1/jhalak/users/${enc(userId)}/stories"))

    /** The signed-in user's own uploads, newest first, in every status. */
    suspend fun mine(cursor: String? = null): Page<Video> =
        videoPage(get("/v1/jhalak/mine" + query("cursor" to cursor)))

    /** The stories tray: one entry per person with live stories. */
    suspend fun storiesTray(): List<TrayEntry> =
        json.decodeFromString(TrayEnvelope.serializer(), get("/v1/jhalak/stories/tray")).tray

    /** Published videos or clips ([kind]) tagged #[tag], newest first. */
    suspend fun tagFeed(tag: String, kind: String?, cursor: String? = null, limit: Int = 20): Page<Video> =
        videoPage(get("/v1/jhalak/tags/${enc(tag.trimStart('#'))}" + query("kind" to kind, "cursor" to cursor, "limit" to limit)))

    /** Changes an owned video's details. */
    suspend fun edit(id: String, meta: Meta): Video =
        json.decodeFromString(VideoEnvelope.serializer(),
            post("/v1/jhalak/videos/${enc(id)}", json.encodeToString(Meta.serializer(), meta))).video

    /** Changes an uploaded video's details; with [analyze] the server also gets the caption [analysis]. */
    suspend fun editUpload(id: String, edit: UploadEdit, analyze: Boolean, analysis: JhalakCaptions.Analysis?): Video =
        json.decodeFromString(VideoEnvelope.serializer(),
            post("/v1/jhalak/videos/${enc(id)}", json.encodeToString(EditUploadBody.serializer(), EditUploadBody(edit, analyze, analysis)))).video

    /** Turns comments on or off for an owned video. */
    suspend fun setCommentsEnabled(id: String, enabled: Boolean): Video =
        json.decodeFromString(VideoEnvelope.serializer(),
            post("/v1/jhalak/videos/${enc(id)}", json.encodeToString(CommentsSwitch.serializer(), CommentsSwitch(enabled)))).video

    // ---------- Engagement ----------

    suspend fun like(id: String): LikeResult =
        json.decodeFromString(LikeResult.serializer(), post("/v1/jhalak/videos/${enc(id)}/like", null))

    suspend fun unlike(id: String): LikeResult = withContext(Dispatchers.IO) {
        json.decodeFromString(LikeResult.serializer(), jhalakCall("/v1/jhalak/videos/${enc(id)}/like", null, "DELETE"))
    }

    /** Counts one view; returns the new view count. */
    suspend fun view(id: String): ViewResult =
        json.decodeFromString(ViewResult.serializer(), post("/v1/jhalak/videos/${enc(id)}/view", null))

    // ---------- Comments ----------

    suspend fun comments(videoId: String, cursor: String? = null): Page<Comment> =
        json.decodeFromString(Page.serializer(Comment.serializer()),
            get("/v1/jhalak/videos/${enc(videoId)}/comments" + query("cursor" to cursor)))

    suspend fun addComment(videoId: String, body: String): Comment =
        json.decodeFromString(CommentEnvelope.serializer(),
            post("/v1/jhalak/videos/${enc(videoId)}/comments", json.encodeToString(NewComment.serializer(), NewComment(body)))).comment

    suspend fun deleteComment(videoId: String, commentId: String) {
        withContext(Dispatchers.IO) {
            jhalakCall("/v1/jhalak/videos/${enc(videoId)}/comments/${enc(commentId)}", null, "DELETE")
        }
    }

    // ---------- Stories ----------

    /** Who has seen one of the user's stories. */
    suspend fun storyViewers(id: String): StoryViewers =
        json.decodeFromString(StoryViewers.serializer(), get("/v1/jhalak/videos/${enc(id)}/viewers"))

    /** Replies to a story in chat; fails with [NotConnectedException] when the server answers "not_connected". */
    suspend fun replyToStory(id: String, text: String): Result<Unit> = runCatching {
        try {
            post("/v1/jhalak/videos/${enc(id)}/reply", json.encodeToString(StoryReply.serializer(), StoryReply(text)))
            Unit
        } catch (e: JhalakError) {
            if (e.code == "not_connected") throw NotConnectedException(e.message ?: "not_connected") else throw e
        }
    }

    // ---------- Live ----------

    /** Streams on air now. */
    suspend fun liveNow(): List<Live> =
        json.decodeFromString(LivesEnvelope.serializer(), get("/v1/jhalak/live")).lives

    suspend fun live(id: String): Live =
        json.decodeFromString(LiveEnvelope.serializer(), get("/v1/jhalak/live/${enc(id)}")).live

    /** A viewer's token for a stream's room. */
    suspend fun liveToken(id: String): LiveToken =
        json.decodeFromString(LiveToken.serializer(), post("/v1/jhalak/live/${enc(id)}/token", null))

    /** Starts a stream; returns it with the broadcaster's room access. */
    suspend fun goLive(title: String, visibility: String, chatEnabled: Boolean): GoLive =
        json.decodeFromString(GoLive.serializer(),
            post("/v1/jhalak/live", json.encodeToString(NewLive.serializer(), NewLive(title, visibility, chatEnabled))))

    suspend fun endLive(id: String) { post("/v1/jhalak/live/${enc(id)}/end", null) }

    // ---------- Sounds ----------

    suspend fun sound(id: String): Sound =
        json.decodeFromString(SoundEnvelope.serializer(), get("/v1/jhalak/sounds/${enc(id)}")).sound

    /** Videos that use a sound. */
    suspend fun soundItems(id: String, cursor: String?, limit: Int): Page<Video> =
        videoPage(get("/v1/jhalak/sounds/${enc(id)}/videos" + query("cursor" to cursor, "limit" to limit)))

    /** The sound picker's list: a [tab] (for_you, bhakti, trending, mine, saved), a title search and a category. */
    suspend fun sounds(tab: String, q: String? = null, category: String? = null, cursor: String? = null, limit: Int = 30): Page<Sound> =
        json.decodeFromString(Page.serializer(Sound.serializer()),
            get("/v1/jhalak/sounds" + query("tab" to tab, "q" to q?.takeIf { it.isNotBlank() }, "category" to category, "cursor" to cursor, "limit" to limit)))

    suspend fun soundCategories(): List<SoundCategory> =
        json.decodeFromString(CategoriesEnvelope.serializer(), get("/v1/jhalak/sounds/categories")).categories

    suspend fun soundUploadStatus(): SoundUploadStatus =
        json.decodeFromString(SoundUploadStatus.serializer(), get("/v1/jhalak/sounds/upload-status"))

    /** Uploads a sound file as a new draft, reporting the sent fraction. */
    suspend fun uploadSoundFile(name: String, mime: String, bytes: ByteArray, onProgress: (Float) -> Unit): SoundDraft =
        withContext(Dispatchers.IO) {
            val text = jhalakRawPost(mime, "/v1/jhalak/sounds/drafts" + query("name" to name), bytes, onProgress)
            json.decodeFromString(SoundDraftEnvelope.serializer(), text).draft
        }

    /** Uploads a cover image for a draft; returns the cover's URL (possibly server-relative). */
    suspend fun uploadSoundCover(draftId: String, mime: String, bytes: ByteArray): String = withContext(Dispatchers.IO) {
        val text = jhalakRawPost(mime, "/v1/jhalak/sounds/drafts/${enc(draftId)}/cover", bytes) {}
        json.decodeFromString(UrlEnvelope.serializer(), text).url
    }

    suspend fun publishSound(draftId: String, publish: SoundPublish): Sound =
        json.decodeFromString(SoundEnvelope.serializer(),
            post("/v1/jhalak/sounds/drafts/${enc(draftId)}/publish", json.encodeToString(SoundPublish.serializer(), publish))).sound

    suspend fun discardSoundDraft(id: String) {
        withContext(Dispatchers.IO) { jhalakCall("/v1/jhalak/sounds/drafts/${enc(id)}", null, "DELETE") }
    }

    /** The sound already on the server that a "duplicate_sound" error points at, if the reply names it. */
    fun duplicateExisting(e: JhalakError): Sound? =
        runCatching { json.decodeFromString(ExistingEnvelope.serializer(), e.body).existing }.getOrNull()

    /** Changes an owned sound's details. */
    suspend fun editSound(
        id: String, title: String, titleNe: String?, category: String?, moods: List<String>, visibility: String,
    ): Sound = json.decodeFromString(SoundEnvelope.serializer(),
        post("/v1/jhalak/sounds/${enc(id)}",
            json.encodeToString(SoundEdit.serializer(), SoundEdit(title, titleNe, category, moods, visibility)))).sound

    suspend fun deleteSound(id: String) {
        withContext(Dispatchers.IO) { jhalakCall("/v1/jhalak/sounds/${enc(id)}", null, "DELETE") }
    }

    /** Reports a sound; copyright reports carry the claimant's name and a link to the original. */
    suspend fun reportSound(id: String, reason: String, note: String, claimant: String, original: String) {
        post("/v1/jhalak/sounds/${enc(id)}/report",
            json.encodeToString(SoundReport.serializer(), SoundReport(reason, note, claimant, original)))
    }

    /** Saves or unsaves a sound; returns the stored state. */
    suspend fun saveSound(id: String, saved: Boolean): Boolean = withContext(Dispatchers.IO) {
        val text = jhalakCall("/v1/jhalak/sounds/${enc(id)}/save", null, if (saved) "POST" else "DELETE")
        runCatching { json.decodeFromString(SavedEnvelope.serializer(), text).saved }.getOrDefault(saved)
    }

    /** The moods a sound can be tagged with (at most five each). */
    val SOUND_MOODS: List<String> = listOf("happy", "calm", "romantic", "sad", "energetic", "devotional", "festive", "funny")

    /** Hashtags from free text: split on spaces, commas and '#', blanks dropped, no repeats. */
    fun normalizeTags(text: String): List<String> =
        text.split(' ', ',', '#', '\n', '\t').map { it.trim() }.filter { it.isNotEmpty() }.distinct()

    /** Deletes one of the user's videos. */
    suspend fun delete(id: String) {
        withContext(Dispatchers.IO) { jhalakCall("/v1/jhalak/videos/${enc(id)}", null, "DELETE") }
    }

    /** Resolves a server path against the API base; absolute URLs pass through. */
    fun abs(url: String): String = if (url.startsWith("http")) url else Api.baseUrl() + url

    /** The public web link to a video on the site (the same /next/jhalak/v/<id> page NativeLinks opens). */
    fun shareUrl(id: String): String = "https://browserhost.example/next/jhalak/v/${enc(id)}"

    private fun enc(s: String): String = java.net.URLEncoder.encode(s, "UTF-8")
}
