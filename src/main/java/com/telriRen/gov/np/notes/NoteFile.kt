package com.telriRen.gov.np.notes

import org.json.JSONObject

/**
 * A file inside a note, serialized as `{ file_id, fk, sha, mime, name, size }`.
 */
data class NoteFile(
    val fileId: String,
    val fk: String,
    val sha: String,
    val mime: String,
    val name: String,
    val size: Long,
) {
    fun toJson(): JSONObject = JSONObject()
        .put("file_id", fileId)
        .put("fk", fk)
        .put("sha", sha)
        .put("mime", mime)
        .put("name", name)
        .put("size", size)

    companion object {
        /** Parses a file entry; returns null when a required field is missing. */
        fun fromJson(o: JSONObject): NoteFile? = try {
            NoteFile(
                fileId = o.getString("file_id").lowercase(),
                fk = o.getString("fk"),
                sha = o.getString("sha"),
                mime = o.optString("mime", "application/octet-stream"),
                name = o.optString("name", "file"),
                size = o.optLong("size"),
            )
        } catch (e: Throwable) {
            // Any failure drops just this entry.
            null
        }
    }
}
