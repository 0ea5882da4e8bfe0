/*
 * Keeps a per-user local store of encrypted notes and reminders, publishes decrypted copies
 * through state flows, and mirrors changes to a backend. init must run first: it binds the store
 * to the signed-in user and wipes the data of any other user. Every write seals the note JSON
 * under the active key into a local row marked dirty, reloads the flows and queues a debounced
 * sync. A sync pulls server rows from a saved cursor, pushes dirty rows with version checks,
 * uploads queued files, pulls again, reseals rows still under retired keys, and then syncs
 * reminders. writeLock orders local note writes against the handling of push results, syncLock
 * allows one sync at a time, and reminderLock does the same for reminder syncs.
 */
package com.telriRen.gov.np.notes

import android.content.Context
import android.util.Log
import com.telriRen.gov.np.core.Api
import java.io.File
import java.util.TimeZone
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONArray
import org.json.JSONObject

/** Local-first encrypted notes store: local db, sync, reminders and files.
 *  Writes hit the local db; sync mirrors ciphertext to the backend. */
object NotesRepo {
    private const val TAG = "Notes"
    /**
     * Key in the db's kv table that holds the pull cursor. It is saved after every page, so an
     * interrupted pull resumes from the last stored page.
     */
    private const val CURSOR = "sync_cursor"
    /**
     * With a SupervisorJob, a reload or sync that fails in one launched job does not cancel the
     * other jobs in this scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Null until init and again after onSignOut. requestSync and syncNow return early while it is
     * null, and the other operations fail through dbOrThrow.
     */
    @Volatile internal var db: NotesDb? = null
    /**
     * Application context captured by init. The file cache and reminder alarms use it.
     */
    @Volatile internal var app: Context? = null
    /**
     * User whose data the open db holds. init compares it so it does not reopen for the same user.
     */
    @Volatile private var owner = ""

    /**
     * Decrypted, non-deleted notes with the most recently updated first. reload replaces the whole
     * list each time.
     */
    val notes = MutableStateFlow<List<Note>>(emptyList())
    /**
     * Reminders not marked for deletion, pending ones first, each group ordered by nextDueMs.
     */
    val reminders = MutableStateFlow<List<Reminder>>(emptyList())
    val sync = MutableStateFlow(SyncStatus())
    /**
     * Becomes true once the first reload has filled the flows, and goes back to false on sign-out.
     */
    val loaded = MutableStateFlow(false)

    private val syncLock = Mutex()
    /**
     * Held by save, delete, the handling of push results, conflict resolution and re-encryption,
     * so a result is applied to the row as it stands after any edit made during the request.
     */
    private val writeLock = Mutex()
    /**
     * The delayed sync currently waiting; each requestSync cancels it and starts a new one.
     */
    private var pendingSync: Job? = null
    /**
     * Whether the server is known to hold live notes. It is set during pull and passed to
     * NotesKeys.ensure when no key is active.
     */
    @Volatile private var serverHasRows = false

    /**
     * running is true while a sync holds the lock. offline is set when pull cannot reach the
     * server. lastOkMs is set only after a full sync succeeds. error holds the message of the last
     * failure.
     */
    data class SyncStatus(
        val running: Boolean = false,
        val lastOkMs: Long = 0,
        val offline: Boolean = false,
        val error: String? = null
    )

    /**
     * Reads userId from the "diginpl" preferences. When it is absent the result is empty, and init
     * then does nothing.
     */
    private fun currentUser(ctx: Context): String =
        ctx.getSharedPreferences("diginpl", Context.MODE_PRIVATE)
            .getString("userId", "") ?: ""

    /**
     * Synchronized so two concurrent calls cannot both open a db. It returns without change when
     * there is no user, or when the store is already open for this user.
     */
    @Synchronized
    fun init(ctx: Context, userId: String = currentUser(ctx)) {
        if (userId.isEmpty()) return
        if (db != null && owner == userId) return
        app = ctx.applicationContext
        val meta = ctx.getSharedPreferences("notes_meta", Context.MODE_PRIVATE)
        val dbHandle = NotesDb(ctx)
        // A switch of user, for example from a recorded owner "a" to a new user "b", wipes the db,
        // the cached files, the keys and the alarms before the new owner is recorded. On a first
        // run no owner is recorded, so nothing is wiped.
        if (meta.getString("owner", null) != null && meta.getString("owner", null) != userId) {
            // Wrapped in runCatching so a failed wipe does not stop the switch.
            runCatching { dbHandle.wipe() }
            runCatching { java.io.File(ctx.filesDir, "notes_files").deleteRecursively() }
            NotesKeys.wipe(ctx)
            ReminderAlarms.cancelAll(ctx)
        }
        meta.edit().putString("owner", userId).apply()
        owner = userId
        db = dbHandle
        NotesKeys.init(ctx)
        // The flows are filled asynchronously, so init returns before notes and reminders hold any
        // data.
        scope.launch { reload() }
    }

    internal fun dbOrThrow() = db ?: error("NotesRepo.init not called")

    /**
     * Lowercased because rowFromServer and pull also lowercase server ids, so the same note
     * compares equal on both sides.
     */
    fun newId(): String = UUID.randomUUID().toString().lowercase()

    // region read state

    internal fun open(r: NotesDb.Row): Note {
        // A row whose key is unknown becomes a NeedsKey placeholder, and one that fails to decrypt
        // becomes Broken. Either way the row stays listed with its metadata.
        val keyEntry = NotesKeys.byId(r.keyId)
            ?: return Note(r.id, r.version, createdMs = r.createdMs, updatedMs = r.updatedMs,
                state = NoteState.NeedsKey, dirty = r.dirty != 0, keyId = r.keyId)
        return try {
            // Opened with ctVersion, the version the ciphertext was sealed for, which can be one
            // above the acknowledged version while the row is dirty.
            val json = NotesCrypto.openNote(keyEntry.k, r.keyId, r.id, r.ctVersion, r.ct, r.nonce)
            Note.fromPlainJson(r.id, r.version, json, r.createdMs, r.updatedMs, r.keyId, r.dirty != 0)
        } catch (e: Throwable) {
            Note(r.id, r.version, createdMs = r.createdMs, updatedMs = r.updatedMs,
                state = NoteState.Broken, dirty = r.dirty != 0, keyId = r.keyId)
        }
    }

    suspend fun reload() = withContext(Dispatchers.IO) {
        val d = dbOrThrow()
        notes.value = d.allNotes().filter { !it.deleted }.map { open(it) }
            .sortedByDescending { it.updatedMs }
        // Rows marked 2 are waiting for a server delete and are hidden from the list.
        reminders.value = d.reminders().filter { it.dirty != 2 }.map { openReminder(it) }
            .sortedBy { r -> if (r.status == "pending") 0 else 1 }
            .let { list -> list.sortedWith(compareBy({ it.status != "pending" }, { it.nextDueMs })) }
        loaded.value = true
    }

    /**
     * Decrypts everything again, so NeedsKey notes can open once their key arrives.
     */
    fun onKeysChanged() { scope.launch { reload() } }

    /**
     * Reads the last reloaded snapshot, not the db, so a note written but not yet reloaded is not
     * found.
     */
    fun get(id: String): Note? = notes.value.find { it.id == id }

    // endregion
    // region write ops

    suspend fun save(note: Note): Note = writeLock.withLock {
        // Runs under writeLock. Without an active key it throws before anything is written. The
        // keyId is reset to the active key, so any edit also moves a note off a retired key.
        withContext(Dispatchers.IO) {
            val d = dbOrThrow()
            val key = NotesKeys.active() ?: throw IllegalStateException("no encryption key")
            val now = System.currentTimeMillis()
            val n = note.copy(updatedMs = now, state = NoteState.Ok, keyId = key.keyId)
            val json = n.toPlainJson().toString()
            // version is the last server-acknowledged version and ctVersion the one being
            // proposed. For example, a note at version 3 is sealed for 4 and stored with version
            // 3, ctVersion 4 and dirty 1. The stored row's version is used: a sync may have
            // acknowledged a newer one since the caller read its copy of the note.
            val base = d.note(n.id)?.version ?: n.version
            val sealed = NotesCrypto.sealNote(key, n.id, base + 1, json)
            // The existing syncSeq is carried over, or 0 for a new note. dirty 1 marks the row for
            // pushUpsert.
            d.putNote(NotesDb.Row(
                id = n.id, version = base, ctVersion = base + 1, syncSeq = d.note(n.id)?.syncSeq ?: 0L,
                keyId = key.keyId, nonce = sealed.nonce, ct = sealed.ciphertext,
                deleted = false, createdMs = n.createdMs, updatedMs = now, dirty = 1
            ))
            reload()
            // Debounced, so a burst of saves leads to one sync about 1.5 s after the last save.
            requestSync()
            // The caller gets the proposed version; for example, a new note at version 0 comes
            // back at version 1, while its row keeps version 0 until the server acknowledges it.
            n.copy(version = base + 1)
        }
    }

    suspend fun create(
        title: String = "", body: String = "", kind: String = "note",
        source: String? = null, tags: List<String> = emptyList()
    ): Note {
        val now = System.currentTimeMillis()
        // A new note starts at version 0, so save seals it for version 1 and it stays local until
        // the first push.
        return save(Note(
            id = newId(), version = 0, title = title, body = body, tags = tags,
            createdMs = now, updatedMs = now, kind = kind, source = source
        ))
    }

    suspend fun delete(id: String) = writeLock.withLock {
        withContext(Dispatchers.IO) {
            val d = dbOrThrow()
            val cur = d.note(id) ?: return@withContext
            // The note's reminders go with it (read before the row changes).
            val linked = get(id)?.reminderIds.orEmpty()
            // A note the server never acknowledged (version 0) is removed outright. Otherwise a
            // tombstone with dirty 2 keeps its version for the If-Match that pushDelete sends.
            if (cur.version == 0L) {
                d.deleteNoteRow(id)
            } else {
                d.putNote(NotesDb.Row(cur.id, cur.version, cur.ctVersion, cur.syncSeq, cur.keyId,
                    cur.nonce, cur.ct, true, cur.createdMs, cur.updatedMs, 2))
            }
            reload()
            // deleteReminder takes reminderLock, not writeLock, so calling it here while writeLock
            // is held does not wait on itself.
            linked.forEach { deleteReminder(it) }
            requestSync()
        }
    }

    /**
     * Does nothing when the id is not in the loaded list. Otherwise it goes through save, so a pin
     * change is a new version pushed like any other edit.
     */
    suspend fun setPinned(id: String, pinned: Boolean) {
        get(id)?.let { save(it.copy(pinned = pinned)) }
    }

    suspend fun archive(id: String, archived: Boolean) {
        get(id)?.let { save(it.copy(archived = archived)) }
    }

    // endregion
    // region files

    private fun fileDir(): File {
        // Requires init, because it dereferences app. The directory is created on first use.
        val f = File(app!!.filesDir, "notes_files")
        f.mkdirs()
        return f
    }

    /**
     * The cached ciphertext of a file, named by its file id.
     */
    internal fun cacheFile(fileId: String) = File(fileDir(), "$fileId.nc2f")

    suspend fun addFile(noteId: String, bytes: ByteArray, mime: String, name: String): NoteFile =
        withContext(Dispatchers.IO) {
            // The key is checked up front, so no file is built when save would fail for lack of a
            // key.
            NotesKeys.active() ?: throw IllegalStateException("no encryption key")
            // Taken from the loaded list, so a note that is not yet reloaded throws "note gone".
            val cur = get(noteId) ?: throw IllegalStateException("note gone")
            // The file is sealed under its own key and its encrypted bytes are cached and queued
            // for upload before the note references them, so the note never lists a file that has
            // no cached copy.
            val ref = buildNoteFile(bytes, noteId, mime, name)
            val note = cur.copy(files = cur.files + ref)
            save(note)
            // uploadPendingFiles skips notes still at version 0. save already queued a sync in 1.5
            // s, and this replaces it with one in 0.8 s so the note is created sooner and its
            // files can follow.
            if (note.version == 0L) requestSync(800) // create fast, then upload
            ref
        }

    /** The file's plain bytes, or null when it is neither cached nor downloadable, or fails to open. */
    suspend fun readFile(noteId: String, f: NoteFile): ByteArray? = withContext(Dispatchers.IO) {
        readFileBody(f, noteId)
    }

    // endregion
    // region sync

    fun requestSync(delayMs: Long = 1500) {
        // Each call cancels the previous pending job. That stops a sync still in its delay or
        // waiting for syncLock, but not one already inside its non-cancellable block.
        if (db == null) return
        pendingSync?.cancel()
        pendingSync = scope.launch {
            kotlinx.coroutines.delay(delayMs)
            syncNow()
        }
    }

    suspend fun syncNow() {
        // Nothing happens without a db or a session token.
        if (db == null || Api.sessionToken == null) return
        syncLock.withLock {
            // Once it holds the lock a sync runs to its end, even when its caller is cancelled (a
            // screen left, a newer request): stopped after the server took a push, the note would
            // stay unacknowledged, and the next push would turn the later edit into a conflict copy.
            withContext(NonCancellable) {
                sync.value = sync.value.copy(running = true, error = null)
                try {
                    // Pulling first brings clean rows up to the server's versions before any push.
                    // When pull returns false the server was unreachable, so the status is marked
                    // offline and the sync stops.
                    if (!pull()) {
                        sync.value = sync.value.copy(running = false, offline = true)
                        return@withContext
                    }
                    // Without a usable key only reminders are synced.
                    if (NotesKeys.active() == null) app?.let { NotesKeys.ensure(it, serverHasRows) }
                    if (NotesKeys.active() != null) {
                        push()
                        uploadPendingFiles()
                        // The second pull picks up whatever the server recorded after the first
                        // pull. Rows pushed just now are already at that version locally, so they
                        // are skipped.
                        pull()
                        // Runs after the pushes and pulls, because it only touches clean rows.
                        reencryptRetired()
                    }
                    syncReminders()
                    reload()
                    // A fresh SyncStatus, which clears offline and error after a full success.
                    sync.value = SyncStatus(running = false, lastOkMs = System.currentTimeMillis())
                } catch (e: Throwable) {
                    Log.w(TAG, "sync failed: ${e.message}")
                    sync.value = sync.value.copy(running = false, error = e.message)
                }
            }
        }
    }

    /**
     * The server row is stored as clean and acknowledged: version and ctVersion are both the
     * server version and dirty is 0. A deleted row carries an empty key and no bytes. createdMs
     * falls back to the previous local value.
     */
    private fun rowFromServer(o: JSONObject, prev: NotesDb.Row?): NotesDb.Row {
        val deleted = o.optBoolean("deleted")
        val version = o.optLong("version")
        return NotesDb.Row(
            id = o.getString("id").lowercase(),
            version = version,
            ctVersion = version,
            syncSeq = o.optLong("sync_seq"),
            keyId = if (deleted) "" else o.optString("key_id"),
            nonce = if (deleted) ByteArray(0) else NotesHttp.unb64(o.optString("nonce")),
            ct = if (deleted) ByteArray(0) else NotesHttp.unb64(o.optString("ciphertext")),
            deleted = deleted,
            createdMs = o.optLong("created_ms", prev?.createdMs ?: 0),
            updatedMs = o.optLong("updated_ms"),
            dirty = 0
        )
    }

    private fun node(db: NotesDb, id: String) = db.note(id)

    /**
     * Fetches pages of 200, for at most 500 rounds. It returns false only when the server is
     * unreachable (code 0) and throws on any other failure. For example, from cursor 0 a page
     * answering next=200 with has_more set leads to a second request with since_version=200.
     */
    private suspend fun pull(): Boolean {
        val d = dbOrThrow()
        var since = d.kv(CURSOR)?.toLongOrNull() ?: 0
        var rounds = 0
        while (rounds++ < 500) {
            val r = NotesHttp.call("GET", "/v1/notes/sync?since_version=$since&limit=200")
            if (r.code == 0) return false // offline
            if (!r.ok) error(r.message)
            val o = r.json()
            val arr = o.optJSONArray("notes") ?: org.json.JSONArray()
            for (i in 0 until arr.length()) {
                val item = arr.getJSONObject(i)
                val id = item.getString("id").lowercase()
                // Any live row seen on the server is enough to set the flag.
                if (!item.optBoolean("deleted")) serverHasRows = true
                val ex = node(d, id)
                // Dirty local rows are kept; clean ones take anything strictly newer.
                if (ex != null && ex.dirty != 0) continue
                // A clean local row at version 3 ignores a server row at 3 and takes one at 4. A
                // deleted server row is stored as a clean tombstone that reload filters out.
                if (ex == null || ex.version < item.optLong("version")) {
                    d.putNote(rowFromServer(item, ex))
                }
            }
            since = o.optLong("next", since)
            d.setKv(CURSOR, since.toString())
            if (!o.optBoolean("has_more")) break
        }
        // Fallback: a local live row with a version above 0 was acknowledged once, so the server
        // held it.
        if (!serverHasRows) {
            serverHasRows = d.allNotes().any { !it.deleted && it.version > 0 }
        }
        return true
    }

    private suspend fun push() {
        val d = dbOrThrow()
        for (row in d.dirtyNotes()) {
            // Rows marked 2 are tombstones to delete, and rows marked 1 are edits to upload.
            if (row.dirty == 2) pushDelete(row) else pushUpsert(row)
        }
    }

    /**
     * Sends ctVersion as the new version, with the last acknowledged version both as base_version
     * and as If-Match. A server holding a different version answers 409 or 428.
     */
    private suspend fun pushUpsert(r: NotesDb.Row) {
        val d = dbOrThrow()
        val body = JSONObject()
            .put("version", r.ctVersion)
            .put("ciphertext", NotesHttp.b64(r.ct))
            .put("nonce", NotesHttp.b64(r.nonce))
            .put("key_id", r.keyId)
            .put("base_version", r.version)
        val resp = NotesHttp.call("PUT", "/v1/notes/${r.id}", body.toString(), ifMatch = r.version)
        when {
            resp.ok -> {
                writeLock.withLock {
                    val cur = d.note(r.id)
                    val o = resp.json()
                    // When the response omits a version, the pushed version is assumed.
                    val serverVersion = o.optLong("version", r.ctVersion)
                    if (cur == null) return@withLock
                    // The row is still an upsert but holds different ciphertext from the one sent,
                    // so the user saved again while the request was in flight.
                    val edited = cur.dirty == 1 && !cur.ct.contentEquals(r.ct)
                    when {
                        // Deleted mid-flight: the tombstone stays, now based on the server version.
                        cur.dirty == 2 -> d.putNote(NotesDb.Row(cur.id, serverVersion, serverVersion,
                            cur.syncSeq, cur.keyId, cur.nonce, cur.ct, true, cur.createdMs, cur.updatedMs, 2))
                        // Edited mid-flight: reseal atop the server version.
                        edited -> resealLocked(cur, serverVersion)
                        // Match: the client echo is the stored value verbatim.
                        serverVersion == r.ctVersion -> d.putNote(NotesDb.Row(
                            r.id, serverVersion, serverVersion, o.optLong("sync_seq", r.syncSeq),
                            r.keyId, r.nonce, r.ct, false, o.optLong("created_ms", r.createdMs),
                            o.optLong("updated_ms", r.updatedMs), 0))
                        else -> resealLocked(cur, serverVersion) // server stored another version
                    }
                }
            }
            // The server's current row comes back in "current" and is merged by resolveConflict.
            resp.code == 409 || resp.code == 428 -> {
                val current = resp.json().optJSONObject("current")
                resolveConflict(r, current)
            }
            // Offline aborts the whole sync. A 413 or any other failure is only logged: the row
            // stays dirty and is retried on the next sync.
            resp.code == 0 -> throw java.io.IOException("offline")
            resp.code == 413 -> Log.w(TAG, "note ${r.id} too large")
            else -> Log.w(TAG, "push ${r.id}: ${resp.code} ${resp.error}")
        }
    }

    /** Reseal the current local value as a fresh dirty version above newBase. */
    private fun resealLocked(cur: NotesDb.Row, newBase: Long) {
        // Callers hold writeLock. The stored value is decrypted with its own key at ctVersion and
        // sealed again with the active key for newBase+1; for example, after the server stored 7
        // the row becomes version 7, ctVersion 8, dirty 1. The method returns without change when
        // there is no active key, the old key is missing, or decryption fails.
        val d = dbOrThrow()
        val key = NotesKeys.active() ?: return
        val keyEntry = NotesKeys.byId(cur.keyId) ?: return
        val json = try {
            NotesCrypto.openNote(keyEntry.k, cur.keyId, cur.id, cur.ctVersion, cur.ct, cur.nonce)
        } catch (e: Throwable) {
            return
        }
        val nextVersion = newBase + 1
        val sealed = NotesCrypto.sealNote(key, cur.id, nextVersion, json)
        d.putNote(NotesDb.Row(
            cur.id, newBase, nextVersion, cur.syncSeq, key.keyId, sealed.nonce, sealed.ciphertext,
            false, cur.createdMs, cur.updatedMs, 1
        ))
    }

    /** Resolve a rejected push against the server's current row. */
    private suspend fun resolveConflict(r: NotesDb.Row, current: JSONObject?): Unit = writeLock.withLock {
        // The local content is decrypted before the server row overwrites it. A failed decryption
        // leaves localJson null.
        val d = dbOrThrow()
        val cur = d.note(r.id) ?: return@withLock
        val localJson = NotesKeys.byId(cur.keyId)?.let {
            runCatching { NotesCrypto.openNote(it.k, cur.keyId, cur.id, cur.ctVersion, cur.ct, cur.nonce) }.getOrNull()
        }
        // Without the server's row nothing changes, and the local row stays dirty for the next
        // push.
        if (current == null) return@withLock
        val serverRow = rowFromServer(current, cur)
        // The server deleted the note, so the local content is sealed again above the deletion's
        // version and the next push proposes it once more.
        if (serverRow.deleted) { resealLocked(cur, serverRow.version); return@withLock }
        val serverJson = NotesKeys.byId(serverRow.keyId)?.let {
            runCatching { NotesCrypto.openNote(it.k, serverRow.keyId, serverRow.id, serverRow.ctVersion, serverRow.ct, serverRow.nonce) }.getOrNull()
        }
        // The original id now holds the server's content as a clean row. Any conflict copy is made
        // separately under a new id.
        d.putNote(serverRow) // server authoritative at its version
        // When the local content cannot be read, the server version simply replaces it.
        if (localJson == null) return@withLock
        // Convergent edits: drop the copy.
        if (serverJson != null && runCatching {
                val a = JSONObject(localJson); val b = JSONObject(serverJson)
                a.optString("title") == b.optString("title") &&
                    a.optString("body") == b.optString("body") &&
                    a.optJSONArray("tags")?.toString() == b.optJSONArray("tags")?.toString()
            }.getOrDefault(false)) return@withLock
        // Substantive: local content becomes a conflict copy; server wins the
        // original id at its own head.
        val key = NotesKeys.active() ?: return@withLock
        // The copy is a new local note at version 0, sealed for version 1, with dirty 1, so the
        // next push creates it. Its files and reminder links are cleared so it does not share them
        // with the original.
        val copyId = newId()
        val copy = JSONObject(localJson)
        // "Groceries" becomes "Groceries (conflict copy)". A blank title takes the first body line
        // with inline markdown stripped, up to 60 characters, and when that is also blank the
        // title is "Conflict copy".
        val baseTitle = copy.optString("title").ifBlank {
            Markdown.stripInline(copy.optString("body").lineSequence().firstOrNull() ?: "").take(60)
        }
        copy.put("title", (if (baseTitle.isBlank()) "Conflict copy" else "$baseTitle (conflict copy)"))
        copy.put("files", org.json.JSONArray())
        copy.put("reminder_ids", org.json.JSONArray())
        val jsonStr = copy.toString()
        val sealed = NotesCrypto.sealNote(key, copyId, 1, jsonStr)
        val now = System.currentTimeMillis()
        d.putNote(NotesDb.Row(copyId, 0, 1, 0, key.keyId, sealed.nonce, sealed.ciphertext,
            false, now, now, 1))
    }

    private suspend fun pushDelete(r: NotesDb.Row) {
        val d = dbOrThrow()
        // The If-Match is the last acknowledged version. A 404 counts as already deleted, and
        // either success removes the row.
        val resp = NotesHttp.call("DELETE", "/v1/notes/${r.id}?version=${r.version}", ifMatch = r.version)
        when {
            resp.ok || resp.code == 404 -> {
                d.deleteNoteRow(r.id)
                runCatching {
                    // Removes cached files whose names start with the note's id.
                    fileDir().listFiles()?.forEach {
                        if (it.name.startsWith(r.id)) it.delete()
                    }
                }
            }
            resp.code == 409 -> {
                val cur = resp.json().optJSONObject("current")
                // The server kept a different version, so its row is stored as clean, replacing
                // the local tombstone. Without a current row, the tombstone stays and is retried.
                if (cur != null) d.putNote(rowFromServer(cur, r))
            }
            resp.code == 0 -> throw java.io.IOException("offline")
            else -> Log.w(TAG, "delete ${r.id}: ${resp.code}")
        }
    }

    /**
     * Queue entries for gone or deleted notes, or with no cached file, are dropped. Notes still at
     * version 0 keep their files queued. A 404 or 413 also dequeues, and other failures keep the
     * entry for the next sync.
     */
    private suspend fun uploadPendingFiles() {
        val d = dbOrThrow()
        for ((noteId, fileId) in d.pendingFiles()) {
            val node = d.note(noteId)
            if (node == null || node.deleted) { d.removePendingFile(noteId, fileId); continue }
            if (node.version == 0L) continue
            val file = cacheFile(fileId)
            if (!file.exists()) { d.removePendingFile(noteId, fileId); continue }
            val resp = NotesHttp.putBytes("/v1/notes/$noteId/files/$fileId", file.readBytes())
            if (resp.ok || resp.code == 404 || resp.code == 413) d.removePendingFile(noteId, fileId)
            // Offline stops the loop, and the remaining files wait for the next sync.
            if (resp.code == 0) return
        }
    }

    /**
     * Up to 20 clean live rows under a non-active key are sealed again per sync at their own
     * version; for example, version 5 becomes version 5, ctVersion 6, dirty 1 under the active
     * key. They are then pushed in the same sync.
     */
    private suspend fun reencryptRetired() {
        val active = NotesKeys.active() ?: return
        val d = dbOrThrow()
        var touched = false
        for (row in d.allNotes().filter { !it.deleted && it.dirty == 0 && it.keyId.isNotEmpty() && it.keyId != active.keyId }.take(20)) {
            writeLock.withLock {
                // Checked again under the lock, because an edit between the listing and the lock
                // would already have moved the row to the active key.
                d.note(row.id)?.takeIf { !it.deleted && it.dirty == 0 && it.keyId == row.keyId }
                    ?.let { resealLocked(it, it.version) }
            }
            touched = true
        }
        if (touched) push()
        // Every key still named by a live note or a reminder is passed as in use, and only then
        // are retired keys pruned.
        app?.let { a ->
            val used = d.allNotes().filter { !it.deleted }.map { it.keyId }.toSet() +
                d.reminders().mapNotNull { it.keyId }
            NotesKeys.pruneRetired(a, used)
        }
    }

    // endregion
    // region reminders

    internal fun openReminder(r: NotesDb.ReminderRow): Reminder {
        // The title is decrypted only when a known key, ciphertext and nonce are all present.
        // Otherwise, or when decryption fails, the title is empty.
        val keyEntry = r.keyId?.let { NotesKeys.byId(it) }
        val plainTitle = if (keyEntry != null && r.titleCt != null && r.titleNonce != null) {
            runCatching { NotesCrypto.openReminderTitle(keyEntry.k, keyEntry.keyId, r.id, r.titleCt, r.titleNonce) }
                .getOrDefault("")
        } else ""
        return Reminder(r.id, r.dueMs, r.nextDueMs, r.repeat, r.notifyText, plainTitle,
            r.linkedNoteId, r.status, r.overrideQuiet, r.dirty)
    }

    suspend fun createReminder(
        title: String, dueMs: Long, repeat: String = "none",
        linkedNoteId: String? = null, showTitle: Boolean = false, overrideQuiet: Boolean = false
    ): Reminder = withContext(Dispatchers.IO) {
        val d = dbOrThrow()
        val id = newId()
        // notifyText is sent to the server in the clear, so unless showTitle is set it is just
        // "Reminder"; the real title travels only as ciphertext.
        val notifyText = if (showTitle) sanitizeNotify(title) else "Reminder"
        val key = NotesKeys.active()
        val titleCt: ByteArray?
        val titleNonce: ByteArray?
        if (key != null) {
            val sealed = NotesCrypto.sealReminderTitle(key, id, title)
            titleCt = sealed.ciphertext; titleNonce = sealed.nonce
        } else {
            titleCt = null; titleNonce = null // mirrored without secret on the server
        }
        // nextDueMs starts at dueMs, the status is pending, and dirty 1 queues a POST.
        val row = NotesDb.ReminderRow(id, dueMs, dueMs, repeat, notifyText, titleCt, titleNonce,
            key?.keyId, linkedNoteId, "pending", overrideQuiet, 1)
        d.putReminder(row)
        // Optimistic local mirror: scheduled now, synced below.
        val localPlain = if (showTitle) title else "Reminder"
        // The local alarm uses the unsanitized title, and only when showTitle is set.
        app?.let { ReminderAlarms.schedule(it, id, dueMs, localPlain, linkedNoteId) }
        reload()
        // Called directly rather than debounced, so this call waits for the reminder sync's
        // network calls.
        syncReminders()
        // Returns the reloaded entry when there is one, otherwise the row as written.
        reminders.value.find { it.id == id } ?: openReminder(row)
    }

    /**
     * Control characters become spaces, then the text is trimmed and cut to 64 characters;
     * "\tCall\nMom" gives "Call Mom". A blank result becomes "Reminder".
     */
    internal fun sanitizeNotify(s: String): String =
        s.replace(Regex("[\\p{Cntrl}]"), " ").trim().take(64).ifBlank { "Reminder" }

    suspend fun deleteReminder(id: String) = withContext(Dispatchers.IO) {
        val d = dbOrThrow()
        // Marked 2 under reminderLock, so a reminder sync already running finishes before the row
        // changes.
        reminderLock.withLock { d.reminder(id)?.let {
            d.putReminder(NotesDb.ReminderRow(it.id, it.dueMs, it.nextDueMs, it.repeat, it.notifyText,
                it.titleCt, it.titleNonce, it.keyId, it.linkedNoteId, it.status, it.overrideQuiet, 2))
        } }
        // Without an app context it returns here, after the marking, with no cancel, reload or
        // sync.
        ReminderAlarms.cancel(app ?: return@withContext, id)
        reload()
        syncReminders()
    }

    /** Moves a reminder's next time to [mins] minutes from now and sets its alarm for then; its first time (and a repeat's) stays. */
    suspend fun snoozeReminder(id: String, mins: Int) = withContext(Dispatchers.IO) {
        val d = dbOrThrow()
        val it = d.reminder(id) ?: return@withContext
        // Done in Long arithmetic; 10 minutes adds 600000 ms.
        val until = System.currentTimeMillis() + mins * 60_000L
        // dirty 1 makes the next reminder sync POST the new nextDueMs.
        d.putReminder(NotesDb.ReminderRow(it.id, it.dueMs, until, it.repeat, it.notifyText,
            it.titleCt, it.titleNonce, it.keyId, it.linkedNoteId, it.status, it.overrideQuiet, 1))
        app?.let { a -> ReminderAlarms.schedule(a, id, until, it.notifyText, it.linkedNoteId) }
        reload()
        syncReminders()
    }

    // One reminder sync at a time, and a delete marks its row between them: a sync that listed a reminder
    // before its delete reached the server would otherwise put it back, alarm and all.
    private val reminderLock = Mutex()

    /**
     * Pushes first and pulls after. Rows marked 3 are neither pushed nor replaced by the pull, so
     * they stay local.
     */
    private suspend fun syncReminders(): Unit = reminderLock.withLock {
        val d = dbOrThrow()
        // Push local creates/deletes first.
        for (row in d.reminders().filter { it.dirty == 1 || it.dirty == 2 }) {
            if (row.dirty == 2) {
                val r = NotesHttp.call("DELETE", "/v1/reminders/${row.id}")
                if (r.ok || r.code == 404) d.deleteReminderRow(row.id)
                // An offline result ends the whole reminder sync, so the pull is skipped too.
                if (r.code == 0) return
            } else {
                val body = JSONObject()
                    .put("id", row.id).put("due_ms", row.dueMs).put("next_due_ms", row.nextDueMs)
                    .put("notify_text", row.notifyText).put("repeat", row.repeat)
                    .put("tz_offset_min", tzOffsetMin()).put("override_quiet", row.overrideQuiet)
                    .put("linked_note_id", row.linkedNoteId ?: JSONObject.NULL)
                if (row.titleCt != null && row.titleNonce != null && row.keyId != null) {
                    body.put("title_ciphertext", NotesHttp.b64(row.titleCt))
                        .put("title_nonce", NotesHttp.b64(row.titleNonce))
                        .put("key_id", row.keyId)
                }
                val r = NotesHttp.call("POST", "/v1/reminders", body.toString())
                if (r.code == 0) return
                // The server's echo is stored as clean. A 400 marks the row 3, and any other
                // failure leaves it dirty for a retry.
                if (r.ok) d.putReminder(serverReminder(r.json(), 0))
                else if (r.code == 400) d.putReminder(NotesDb.ReminderRow(row.id, row.dueMs, row.nextDueMs, row.repeat,
                    row.notifyText, row.titleCt, row.titleNonce, row.keyId, row.linkedNoteId, row.status,
                    row.overrideQuiet, 3)) // rejected: keep locally, stop retrying
            }
        }
        // Pull remote reminders; local dirty rows are left alone.
        val r = NotesHttp.call("GET", "/v1/reminders?include_done=1")
        if (!r.ok) return
        // Accepts either an object with a "reminders" array or a bare array body. Anything else
        // yields an empty list.
        val arr = r.json().optJSONArray("reminders") ?: runCatching {
            org.json.JSONArray(r.body)
        }.getOrElse { org.json.JSONArray() }
        val remote = HashSet<String>()
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            val row = serverReminder(o, 0)
            remote.add(row.id)
            val local = d.reminder(row.id)
            if (local != null && local.dirty != 0) continue
            d.putReminder(row)
            app?.let {
                // Clean server rows get an alarm only when they are pending and due in the future;
                // otherwise their alarm is cancelled.
                if (row.status == "pending" && row.nextDueMs > System.currentTimeMillis()) {
                    ReminderAlarms.schedule(it, row.id, row.nextDueMs, row.notifyText, row.linkedNoteId)
                } else ReminderAlarms.cancel(it, row.id)
            }
        }
        // Drop clean local rows the server no longer lists (deleted remotely).
        for (local in d.reminders().filter { it.dirty == 0 && it.id !in remote }) {
            d.deleteReminderRow(local.id)
            app?.let { ReminderAlarms.cancel(it, local.id) }
        }
    }

    /**
     * Optional fields that are blank or the literal text "null" are stored as absent. nextDueMs
     * falls back to due_ms.
     */
    private fun serverReminder(o: JSONObject, dirty: Int) = NotesDb.ReminderRow(
        id = o.getString("id").lowercase(),
        dueMs = o.optLong("due_ms"),
        nextDueMs = o.optLong("next_due_ms", o.optLong("due_ms")),
        repeat = o.optString("repeat", "none"),
        notifyText = o.optString("notify_text", "Reminder"),
        titleCt = o.optString("title_ciphertext").takeIf { it.isNotBlank() && it != "null" }
            ?.let(NotesHttp::unb64),
        titleNonce = o.optString("title_nonce").takeIf { it.isNotBlank() && it != "null" }
            ?.let(NotesHttp::unb64),
        keyId = o.optString("key_id").takeIf { it.isNotBlank() && it != "null" },
        linkedNoteId = o.optString("linked_note_id").takeIf { it.isNotBlank() && it != "null" },
        status = o.optString("status", "pending"),
        overrideQuiet = o.optBoolean("override_quiet"),
        dirty = dirty
    )

    /**
     * Includes any daylight saving in force now; an offset of +5:45 gives 345.
     */
    private fun tzOffsetMin(): Int =
        TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 60000

    /** Re-arm notifications from the local copy, without any network call. */
    fun rearmAll(ctx: Context) {
        // init opens the store for the saved user, and with no user it returns. Alarms are
        // cancelled for rows marked deleted, not pending or already past; the rest are scheduled
        // with the stored notify text, blank becoming "Reminder".
        init(ctx)
        if (db == null) return
        scope.launch {
            val d = dbOrThrow()
            for (r in d.reminders()) {
                if (r.dirty == 2 || r.status != "pending" || r.nextDueMs <= System.currentTimeMillis()) {
                    ReminderAlarms.cancel(ctx, r.id); continue
                }
                if (r.notifyText == "Reminder") {
                    ReminderAlarms.schedule(ctx, r.id, r.nextDueMs, "Reminder", r.linkedNoteId)
                } else {
                    ReminderAlarms.schedule(ctx, r.id, r.nextDueMs,
                        r.notifyText.ifBlank { "Reminder" }, r.linkedNoteId)
                }
            }
        }
    }

    // endregion
    // region ai

    class Summary(
        val summary: String, val actionItems: List<String>,
        val headline: String = "", val bullets: List<String> = emptyList(), val source: String = "",
    )

    suspend fun summarize(text: String): Result<Summary> {
        /**
         * At most the first 16000 characters are sent, as base64 of their UTF-8 bytes.
         */
        val bytes = text.take(16000).toByteArray(Charsets.UTF_8)
        val body = JSONObject()
            .put("text_b64", NotesHttp.b64(bytes))
            .put("consent", true)
        val r = NotesHttp.call("POST", "/v1/notes/summarize", body.toString())
        /**
         * A failed call becomes a Result.failure with the response's message instead of throwing.
         */
        if (!r.ok) return Result.failure(IllegalStateException(r.message))
        val o = r.json()
        /**
         * Blank entries are dropped from both lists, and a missing array gives an empty list.
         */
        val items = o.optJSONArray("action_items")?.let { a ->
            (0 until a.length()).map { a.optString(it) }.filter { it.isNotBlank() }
        } ?: emptyList()
        val bullets = o.optJSONArray("bullets")?.let { a ->
            (0 until a.length()).map { a.optString(it) }.filter { it.isNotBlank() }
        } ?: emptyList()
        return Result.success(Summary(o.optString("summary"), items, o.optString("headline"), bullets, o.optString("source")))
    }

    // endregion

    fun onSignOut() {
        // Only the in-memory state and the db handle are cleared; local files remain. init wipes
        // them only when a different user signs in, so the same user gets the data back.
        notes.value = emptyList()
        reminders.value = emptyList()
        loaded.value = false
        db = null
        owner = ""
        NotesKeys.onSignOut()
        serverHasRows = false
    }
}
