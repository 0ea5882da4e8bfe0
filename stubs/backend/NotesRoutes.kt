/** Stand-in for the notes endpoints: encrypted note rows with a per-user sync cursor, note files, the key backup and reminders. */
package backend

import java.util.Collections
import java.util.WeakHashMap
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import okhttp3.mockwebserver.MockResponse
import okio.Buffer

/** One user's notes data. Rows hold the ciphertext exactly as the app sent it. */
private class NotesUser {
    /** Bumped on every write; a row's sync_seq is the value at its last write, the sync cursor. */
    var seq = 0L
    val notes = LinkedHashMap<String, JsonObject>()
    val files = HashMap<String, ByteArray>()
    var keyBackup: String? = null
    val reminders = LinkedHashMap<String, JsonObject>()
}

private val notesState: MutableMap<Backend, HashMap<String, NotesUser>> =
    Collections.synchronizedMap(WeakHashMap())

private fun Backend.notesUser(me: String): NotesUser =
    synchronized(notesState) { notesState.getOrPut(this) { HashMap() }.getOrPut(me) { NotesUser() } }

private fun JsonObject.long(k: String): Long = (this[k] as? JsonPrimitive)?.longOrNull ?: 0L
private fun JsonObject.text(k: String): String? = (this[k] as? JsonPrimitive)?.takeIf { it !is JsonNull }?.contentOrNull

private fun notesErr(code: Int, msg: String) = Backend.json(code, buildJsonObject { put("error", msg) })

/** A 409 carrying the server's current row, which the app merges against. */
private fun conflict(current: JsonObject?) = Backend.json(409, buildJsonObject {
    put("error", "version_mismatch")
    put("current", current ?: JsonNull)
})

/** The base version from `If-Match: "7"`, or null when absent. */
private fun Backend.Call.ifMatch(): Long? = req.getHeader("If-Match")?.trim('"', ' ')?.toLongOrNull()

/** Records [r] (id, due_ms, notify_text) as a pending reminder of [me], as POST /v1/reminders would. */
internal fun Backend.addReminder(me: String, r: JsonObject) {
    val u = notesUser(me)
    synchronized(u) { u.reminders[r.text("id")!!] = JsonObject(r + mapOf("next_due_ms" to r["due_ms"]!!, "status" to JsonPrimitive("pending"))) }
}

internal fun Backend.notesRoutes(c: Backend.Call, me: String): MockResponse? {
    val p = c.path
    if (!p.startsWith("/v1/notes") && !p.startsWith("/v1/reminders")) return null
    val u = notesUser(me)
    val seg = p.trim('/').split('/')
    synchronized(u) {
        return when {
            c.method == "GET" && p == "/v1/notes/sync" -> {
                val since = c.query("since_version")?.toLongOrNull() ?: 0L
                val limit = (c.query("limit")?.toIntOrNull() ?: 200).coerceIn(1, 1000)
                val changed = u.notes.values.filter { it.long("sync_seq") > since }.sortedBy { it.long("sync_seq") }
                val page = changed.take(limit)
                Backend.json(200, buildJsonObject {
                    put("notes", JsonArray(page))
                    put("next", page.lastOrNull()?.long("sync_seq") ?: since)
                    put("has_more", changed.size > page.size)
                })
            }
            p == "/v1/notes/key_backup" -> when (c.method) {
                "GET" -> u.keyBackup?.let { b -> Backend.json(200, buildJsonObject { put("blob", b) }) }
                    ?: notesErr(404, "no_backup")
                "PUT" -> {
                    val blob = c.str("blob")
                    if (blob.isNullOrBlank()) notesErr(400, "blob_required")
                    else { u.keyBackup = blob; Backend.json(200, buildJsonObject { put("ok", true) }) }
                }
                else -> null
            }
            // /v1/notes/{id}/files/{fileId}: the file's encrypted bytes, stored as sent.
            seg.size == 5 && seg[0] == "v1" && seg[1] == "notes" && seg[3] == "files" -> {
                val noteId = seg[2].lowercase(); val key = noteId + "/" + seg[4]
                when (c.method) {
                    "PUT" -> {
                        val row = u.notes[noteId]
                        if (row == null || row["deleted"]?.jsonPrimitive?.booleanOrNull == true) notesErr(404, "note_not_found")
                        else { u.files[key] = c.req.body.readByteArray(); Backend.json(200, buildJsonObject { put("ok", true) }) }
                    }
                    "GET" -> u.files[key]?.let { bytes ->
                        MockResponse().setResponseCode(200).setHeader("Content-Type", "application/octet-stream")
                            .setBody(Buffer().write(bytes))
                    } ?: notesErr(404, "file_not_found")
                    else -> null
                }
            }
            // /v1/notes/{id}: create or update with the base version in If-Match; delete by version.
            seg.size == 3 && seg[0] == "v1" && seg[1] == "notes" && c.method in setOf("PUT", "DELETE") -> {
                val id = seg[2].lowercase()
                val cur = u.notes[id]
                val now = System.currentTimeMillis()
                if (c.method == "PUT") {
                    val base = c.ifMatch() ?: c.body.long("base_version")
                    val version = c.body.long("version")
                    val ct = c.str("ciphertext"); val nonce = c.str("nonce"); val keyId = c.str("key_id")
                    if (ct.isNullOrEmpty() || nonce.isNullOrEmpty() || keyId.isNullOrEmpty() || version <= base)
                        return notesErr(400, "bad_note")
                    if (cur != null && cur.long("version") != base) return conflict(cur)
                    val row = buildJsonObject {
                        put("id", id); put("version", version); put("key_id", keyId)
                        put("nonce", nonce); put("ciphertext", ct); put("deleted", false)
                        put("created_ms", cur?.long("created_ms")?.takeIf { it > 0 } ?: now)
                        put("updated_ms", now); put("sync_seq", ++u.seq)
                    }
                    u.notes[id] = row
                    Backend.json(200, row)
                } else {
                    if (cur == null || cur["deleted"]?.jsonPrimitive?.booleanOrNull == true) return notesErr(404, "not_found")
                    val base = c.query("version")?.toLongOrNull() ?: c.ifMatch()
                    if (base != null && cur.long("version") != base) return conflict(cur)
                    // A tombstone at the next version, so other devices pull the delete.
                    val row = buildJsonObject {
                        put("id", id); put("version", cur.long("version") + 1); put("deleted", true)
                        put("created_ms", cur.long("created_ms")); put("updated_ms", now); put("sync_seq", ++u.seq)
                    }
                    u.notes[id] = row
                    u.files.keys.removeAll { it.startsWith("$id/") }
                    Backend.json(200, row)
                }
            }
            // A summary worked out from the text sent: its first line heads it, its first sentences
            // summarize it, the other lines become bullets and the lines that ask for something to be done
            // become action items.
            c.method == "POST" && p == "/v1/notes/summarize" -> {
                val text = c.str("text_b64")?.let { runCatching { String(java.util.Base64.getDecoder().decode(it)) }.getOrNull() }
                if (text.isNullOrBlank() || c.body["consent"]?.jsonPrimitive?.booleanOrNull != true) return notesErr(400, "text_and_consent_required")
                // The app sends plain text: a checklist line reads "[ ] item" (or "[x] item").
                val lines = text.lines().map { it.trim().removePrefix("-").trim().removePrefix("[ ]").removePrefix("[x]").trim() }.filter { it.isNotEmpty() }
                val sentences = text.replace('\n', ' ').split(Regex("(?<=[.!?])\\s+")).map { it.trim() }.filter { it.isNotEmpty() }
                val act = Regex("\\b(todo|to do|need to|needs to|must|should|will|call|send|buy|book|finish)\\b", RegexOption.IGNORE_CASE)
                Backend.json(200, buildJsonObject {
                    put("headline", lines.first().take(80))
                    put("summary", sentences.take(2).joinToString(" "))
                    put("bullets", JsonArray(lines.drop(1).take(5).map { JsonPrimitive(it) }))
                    put("action_items", JsonArray(lines.filter { act.containsMatchIn(it) }.map { JsonPrimitive(it) }))
                    put("source", "stand-in")
                })
            }
            c.method == "POST" && p == "/v1/notes/share-email" -> {
                val to = (c.body["to"] as? JsonArray)?.mapNotNull { it.jsonPrimitive.contentOrNull }.orEmpty()
                if (to.isEmpty()) return notesErr(400, "no_recipients")
                mailNote(me, to, c.str("subject").orEmpty(), c.str("body_text").orEmpty(),
                    c.str("attachment_pdf_b64")?.let { java.util.Base64.getDecoder().decode(it) }, c.str("attachment_name"))
                Backend.json(200, buildJsonObject { put("ok", true) })
            }
            c.method == "GET" && p == "/v1/reminders" -> {
                val all = c.query("include_done") == "1"
                Backend.json(200, buildJsonObject {
                    put("reminders", JsonArray(u.reminders.values.filter { all || it.text("status") == "pending" }))
                })
            }
            c.method == "POST" && p == "/v1/reminders" -> {
                val id = c.str("id")?.lowercase()
                val due = c.body.long("due_ms")
                if (id.isNullOrBlank() || due <= 0) return notesErr(400, "bad_reminder")
                val keep = setOf("notify_text", "repeat", "tz_offset_min", "override_quiet", "linked_note_id",
                    "title_ciphertext", "title_nonce", "key_id")
                val row = JsonObject(c.body.filterKeys { it in keep } + mapOf<String, JsonElement>(
                    "id" to JsonPrimitive(id), "due_ms" to JsonPrimitive(due),
                    "next_due_ms" to JsonPrimitive(c.body.long("next_due_ms").takeIf { it > 0 } ?: due),
                    "status" to JsonPrimitive(u.reminders[id]?.text("status") ?: "pending"),
                ))
                u.reminders[id] = row
                Backend.json(200, row)
            }
            c.method == "DELETE" && seg.size == 3 && seg[1] == "reminders" ->
                if (u.reminders.remove(seg[2].lowercase()) != null) Backend.json(200, buildJsonObject { put("ok", true) })
                else notesErr(404, "not_found")
            else -> null
        }
    }
}
