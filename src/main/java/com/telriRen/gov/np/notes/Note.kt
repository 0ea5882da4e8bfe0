package com.telriRen.gov.np.notes

import org.json.JSONArray
import org.json.JSONObject

/**
 * A note as held in memory, built from its plain JSON document.
 *
 * [raw] keeps the JSON the note was parsed from, so [toPlainJson] re-encodes the *whole* document
 * rather than assembling a fresh one that would drop fields this class doesn't model.
 */
data class Note(
    val id: String,
    val version: Long,
    val title: String = "",
    val body: String = "",
    val tags: List<String> = emptyList(),
    val pinned: Boolean = false,
    val archived: Boolean = false,
    val color: String? = null,
    val files: List<NoteFile> = emptyList(),
    val reminderIds: List<String> = emptyList(),
    val editedMs: Long = 0,
    val createdMs: Long = 0,
    val updatedMs: Long = 0,
    val kind: String = "note",
    val source: String? = null,
    val raw: String = "{}",    // the JSON document this note was parsed from (the merge base)
    val state: NoteState = NoteState.Ok,
    val dirty: Boolean = false,
    val keyId: String = "",
) {
    /** The list/card title: the explicit title, else the first line of the body, else "Untitled". */
    val displayTitle: String
        get() = title.ifBlank {
            body.lineSequence()
                .map { Markdown.stripInline(Markdown.stripPrefix(it)).trim() }
                .firstOrNull { it.isNotEmpty() }
                ?.take(80)
                ?: "Untitled"
        }

    /** The number of open checkboxes (`- [ ]` lines) in the body. */
    val openChecks: Int
        get() = body.lineSequence().count { it.trimStart().startsWith("- [ ]") }

    /** The one-line preview under the title. */
    val preview: String
        get() = body.lineSequence()
            .map { Markdown.stripInline(Markdown.stripPrefix(it)).trim() }
            .filter { it.isNotEmpty() }
            .toList()
            // When the title fell back to the first body line, don't repeat that line here.
            .let { lines -> if (title.isBlank()) lines.drop(1) else lines }
            .joinToString(" ")
            .take(160)

    /**
     * Serialize these fields back into the plain JSON document. Starts from [raw] and overwrites
     * only the fields this class owns, so any other field in the document passes through untouched.
     */
    fun toPlainJson(): String {
        // An unparseable raw falls back to an empty object, so in that case only the fields
        // written below survive.
        val o = try { JSONObject(raw) } catch (e: Throwable) { JSONObject() }
        o.put("v", 1)
        o.put("title", title)
        o.put("body", body)
        o.put("tags", JSONArray(tags))
        o.put("pinned", pinned)
        o.put("archived", archived)
        // JSONObject.NULL keeps the key present as an explicit JSON null; putting a Kotlin null
        // would remove the key instead.
        o.put("color", color ?: JSONObject.NULL)
        // The files array is rebuilt from the list, so any extra fields inside a stored file entry
        // are not carried over.
        val fa = JSONArray()
        files.forEach { fa.put(it.toJson()) }
        o.put("files", fa)
        o.put("reminder_ids", JSONArray(reminderIds))
        o.put("edited_ms", editedMs)
        o.put("kind", kind)
        o.put("source", source ?: JSONObject.NULL)
        return o.toString()
    }

    companion object {
        /** Parses a note from its plain JSON document; blank tags, reminder ids, color and source
         *  are dropped, and `edited_ms` falls back to [updatedMs]. */
        fun fromPlainJson(
            id: String,
            version: Long,
            json: String,
            createdMs: Long,
            updatedMs: Long,
            keyId: String,
            dirty: Boolean,
        ): Note {
            // Malformed json throws here; unlike toPlainJson, there is no fallback.
            val o = JSONObject(json)
            val tags = o.optJSONArray("tags")?.let { ta ->
                (0 until ta.length()).mapNotNull { ta.optString(it).takeIf(String::isNotBlank) }
            } ?: emptyList()
            // Entries that are not objects, or that NoteFile.fromJson rejects, are skipped rather
            // than failing the whole note.
            val files = o.optJSONArray("files")?.let { fa ->
                (0 until fa.length()).mapNotNull { fa.optJSONObject(it)?.let(NoteFile::fromJson) }
            } ?: emptyList()
            val reminderIds = o.optJSONArray("reminder_ids")?.let { ra ->
                (0 until ra.length()).mapNotNull { ra.optString(it).takeIf(String::isNotBlank) }
            } ?: emptyList()
            // createdMs and updatedMs come from the caller, not the document, and toPlainJson
            // never writes them back.
            return Note(
                id = id,
                version = version,
                title = o.optString("title"),
                body = o.optString("body"),
                tags = tags,
                pinned = o.optBoolean("pinned"),
                archived = o.optBoolean("archived"),
                color = if (o.isNull("color")) null else o.optString("color").takeIf(String::isNotBlank),
                files = files,
                reminderIds = reminderIds,
                editedMs = o.optLong("edited_ms", updatedMs),
                kind = o.optString("kind", "note").ifBlank { "note" },
                source = if (o.isNull("source")) null else o.optString("source").takeIf(String::isNotBlank),
                createdMs = createdMs,
                updatedMs = updatedMs,
                raw = json,
                state = NoteState.Ok,
                dirty = dirty,
                keyId = keyId,
            )
        }
    }
}
