package com.telriRen.gov.np.notes.record

import android.content.Context
import android.media.MediaMetadataRetriever
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import org.json.JSONObject

/**
 * Process-wide, observable state for Live Note.
 *
 * [lines] are the transcript lines recorded so far.
 * [partial] is the in-progress line as the recognizer hypothesises.
 * [bookmarks] are tap-to-mark moments, anchored to a millisecond offset.
 * [elapsedMs] is the elapsed recording time.
 */
internal object RecorderState {
    enum class Phase { Idle, Recording, Paused, Done, Error }

    data class Line(val atMs: Long, val text: String)
    data class Bookmark(val atMs: Long, val label: String)

    val phase = MutableStateFlow(Phase.Idle)
    val elapsedMs = MutableStateFlow(0L)
    val lines = MutableStateFlow<List<Line>>(emptyList())
    val partial = MutableStateFlow("")
    val bookmarks = MutableStateFlow<List<Bookmark>>(emptyList())
    val liveNote = MutableStateFlow<String?>(null)
    val error = MutableStateFlow<String?>(null)

    // Current input loudness level.
    val level = MutableStateFlow(0f)

    /**
     * Read and written from more than one thread, so volatile keeps every reader on the latest
     * value.
     */
    @Volatile var lang = "en-US"
    @Volatile var primary = "en"
    @Volatile var expect = setOf("en", "ne")

    /**
     * Any code other than "ne" or "hi" maps to "en-US".
     */
    fun localeFor(code: String): String = when (code) {
        "ne" -> "ne-NP"
        "hi" -> "hi-IN"
        else -> "en-US"
    }

    /**
     * Only drops the journal and file references; the files stay on disk.
     */
    fun reset() {
        phase.value = Phase.Idle
        elapsedMs.value = 0L
        lines.value = emptyList()
        partial.value = ""
        bookmarks.value = emptyList()
        liveNote.value = null
        error.value = null
        level.value = 0f
        journal = null
        file = null
        startedAtMs = 0L
    }

    // Durable journal + the audio file for the current session. The journal is appended to as
    // things happen, so an interrupted session can be re-opened instead of lost. Each line is a
    // JSON object with a kind ("k"), an offset ("at") and a text ("x"); a "head" entry holds the
    // start time and the primary language.
    @Volatile var journal: File? = null
    @Volatile var file: File? = null

    @Volatile var startedAtMs: Long = 0L

    /**
     * Synchronized so journal lines written from different threads never interleave. With no
     * journal the entry is dropped, and a failed write is ignored.
     */
    @Synchronized
    fun append(kind: String, at: Long, text: String) {
        val j = journal ?: return
        runCatching {
            j.appendText(JSONObject().put("k", kind).put("at", at).put("x", text).toString() + "\n")
        }
    }

    /**
     * Blank text is skipped, and only the trimmed text is kept and journaled.
     */
    fun addLine(at: Long, text: String) {
        val t = text.trim()
        if (t.isEmpty()) return
        // A new list is assigned rather than mutated, so collectors of the flow see the change.
        lines.value = lines.value + Line(at, t)
        append("line", at, t)
    }

    fun addBookmark(at: Long, label: String) {
        bookmarks.value = bookmarks.value + Bookmark(at, label)
        append("mark", at, label)
    }

    // ── Crash recovery ───────────────────────────────────────────────────────
    // leftover() finds the newest journal left in the recordings folder; recover() rehydrates the
    // in-memory state from it.

    fun leftover(ctx: Context): File? =
        File(ctx.filesDir, "recordings")
            .listFiles { f -> f.name.endsWith(".jsonl") }
            ?.maxByOrNull { it.lastModified() }

    fun recover(ctx: Context, j: File): Boolean {
        // Clears state first so nothing from the previous session mixes into the recovered one.
        reset()
        val ls = ArrayList<Line>()
        val bs = ArrayList<Bookmark>()
        var head: JSONObject? = null
        runCatching {
            j.forEachLine { raw ->
                val o = runCatching { JSONObject(raw) }.getOrNull() ?: return@forEachLine
                when (o.optString("k")) {
                    "head" -> head = o
                    "line" -> ls.add(Line(o.optLong("at"), o.optString("x")))
                    "mark" -> bs.add(Bookmark(o.optLong("at"), o.optString("x")))
                    "elapsed" -> elapsedMs.value = maxOf(elapsedMs.value, o.optLong("at"))
                }
            }
        }.onFailure { return false }

        journal = j
        lines.value = ls
        bookmarks.value = bs
        // Without a head entry, the journal's modification time serves as the start.
        startedAtMs = head?.optLong("at") ?: j.lastModified()
        // A missing or blank language keeps the current primary.
        primary = head?.optString("primary")?.takeIf { it.isNotBlank() } ?: primary

        // Only link the audio if it exists and is decodable; otherwise recover the transcript alone.
        val audio = File(j.path.removeSuffix(".jsonl") + ".m4a")
        file = audio.takeIf { it.exists() && playable(it) }
        // With no "elapsed" entry, the last line's offset is used; a last line at 42000 gives
        // 42000 ms.
        if (elapsedMs.value == 0L) elapsedMs.value = ls.lastOrNull()?.atMs ?: 0L
        phase.value = Phase.Done
        return true
    }

    // A file counts as playable only when a positive duration can be read from it.
    private fun playable(f: File): Boolean = runCatching {
        val mmr = MediaMetadataRetriever()
        try {
            mmr.setDataSource(f.path)
            (mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
                ?.toLongOrNull() ?: 0L) > 0L
        } finally {
            // Released in finally so it is freed even when setDataSource throws.
            mmr.release()
        }
    }.getOrDefault(false)

    /** Deletes the current session's local journal and audio file. */
    fun discardLocal() {
        // The references are kept after deletion.
        runCatching { journal?.delete() }
        runCatching { file?.delete() }
    }

}
