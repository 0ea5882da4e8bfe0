/*
 * Stores notes, reminders, a key-value table and pending (note, file) pairs in one SQLite database
 * that SQLiteOpenHelper opens on first use. Readers query a table and turn each cursor row into
 * Row or ReminderRow through rowOf or remOf. Writers upsert with CONFLICT_REPLACE, so putting an
 * existing id overwrites that whole row. The dirty column marks notes that dirtyNotes should
 * return. wipe empties all four tables but keeps the schema.
 */
package com.telriRen.gov.np.notes

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/** Plain index over note rows (nonce+ct blobs) + reminders + a tiny kv table. */
class NotesDb(ctx: Context) : SQLiteOpenHelper(ctx.applicationContext, "notes_v1.db", null, 1) {
    override fun onCreate(db: SQLiteDatabase) {
        // putNote always supplies every column, so these DEFAULT values only apply to inserts made
        // some other way.
        db.execSQL("""CREATE TABLE notes(
                id TEXT PRIMARY KEY, version INTEGER NOT NULL, ct_version INTEGER NOT NULL,
                sync_seq INTEGER NOT NULL DEFAULT 0, key_id TEXT NOT NULL DEFAULT '',
                nonce BLOB, ct BLOB, deleted INTEGER NOT NULL DEFAULT 0,
                created_ms INTEGER NOT NULL, updated_ms INTEGER NOT NULL, dirty INTEGER NOT NULL DEFAULT 0)""")
        // The defaults 'none', 'Reminder' and 'pending' match the values remOf falls back to when
        // a column reads as NULL.
        db.execSQL("""CREATE TABLE reminders(
                id TEXT PRIMARY KEY, due_ms INTEGER NOT NULL, next_due_ms INTEGER NOT NULL,
                repeat TEXT NOT NULL DEFAULT 'none', notify_text TEXT NOT NULL DEFAULT 'Reminder',
                title_ct BLOB, title_nonce BLOB, key_id TEXT, linked_note_id TEXT,
                status TEXT NOT NULL DEFAULT 'pending', override_quiet INTEGER NOT NULL DEFAULT 0,
                dirty INTEGER NOT NULL DEFAULT 0)""")
        // A key that has no row reads as null through kv, and setKv with a null value deletes the
        // row, so a stored null and a missing key look the same.
        db.execSQL("CREATE TABLE kv(k TEXT PRIMARY KEY, v TEXT)")
        // (note, file) pairs still pending for a note.
        db.execSQL("CREATE TABLE pending_files(note_id TEXT NOT NULL, file_id TEXT NOT NULL, PRIMARY KEY(note_id, file_id))")
    }
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}

    /**
     * Mirrors one notes row. nonce and ct are non-null here because rowOf turns a NULL blob into
     * an empty array, so an empty array can also mean the column was NULL.
     */
    class Row(val id: String, val version: Long, val ctVersion: Long, val syncSeq: Long, val keyId: String,
              val nonce: ByteArray, val ct: ByteArray, val deleted: Boolean, val createdMs: Long, val updatedMs: Long, val dirty: Int)
    class ReminderRow(val id: String, val dueMs: Long, val nextDueMs: Long, val repeat: String, val notifyText: String,
                      val titleCt: ByteArray?, val titleNonce: ByteArray?, val keyId: String?, val linkedNoteId: String?,
                      val status: String, val overrideQuiet: Boolean, val dirty: Int)

    /**
     * Returns the most recently updated note first, and the list is presized from the cursor's row
     * count.
     */
    fun allNotes(): List<Row> = readableDatabase.query("notes", null, null, null, null, null, "updated_ms DESC").use { c ->
        val out = ArrayList<Row>(c.count); while (c.moveToNext()) out.add(rowOf(c)); out }
    /**
     * Because id is the primary key, this returns at most one row, or null if the id is absent.
     */
    fun note(id: String): Row? = readableDatabase.query("notes", null, "id=?", arrayOf(id), null, null, null).use { c -> if (c.moveToFirst()) rowOf(c) else null }
    /**
     * Columns are looked up by name, so the table's column order does not matter. A missing column
     * throws instead of reading the wrong field. A NULL key_id becomes an empty string.
     */
    private fun rowOf(c: Cursor) = Row(
        c.getString(c.getColumnIndexOrThrow("id")), c.getLong(c.getColumnIndexOrThrow("version")),
        c.getLong(c.getColumnIndexOrThrow("ct_version")), c.getLong(c.getColumnIndexOrThrow("sync_seq")),
        c.getString(c.getColumnIndexOrThrow("key_id")) ?: "",
        c.getBlob(c.getColumnIndexOrThrow("nonce")) ?: ByteArray(0), c.getBlob(c.getColumnIndexOrThrow("ct")) ?: ByteArray(0),
        c.getInt(c.getColumnIndexOrThrow("deleted")) != 0, c.getLong(c.getColumnIndexOrThrow("created_ms")),
        c.getLong(c.getColumnIndexOrThrow("updated_ms")), c.getInt(c.getColumnIndexOrThrow("dirty")))

    /**
     * CONFLICT_REPLACE removes any row with the same id and then inserts this one. For example,
     * putting a row with dirty = 0 clears a note's dirty flag, and it also overwrites created_ms
     * with whatever the Row carries.
     */
    fun putNote(r: Row) {
        val cv = ContentValues().apply {
            put("id", r.id); put("version", r.version); put("ct_version", r.ctVersion); put("sync_seq", r.syncSeq)
            put("key_id", r.keyId); put("nonce", r.nonce); put("ct", r.ct); put("deleted", if (r.deleted) 1 else 0)
            put("created_ms", r.createdMs); put("updated_ms", r.updatedMs); put("dirty", r.dirty)
        }
        writableDatabase.insertWithOnConflict("notes", null, cv, SQLiteDatabase.CONFLICT_REPLACE)
    }
    fun deleteNoteRow(id: String) { writableDatabase.delete("notes", "id=?", arrayOf(id)) }
    /**
     * Any nonzero dirty value counts, so 1 and 2 both match. Rows come oldest update first.
     */
    fun dirtyNotes(): List<Row> = readableDatabase.query("notes", null, "dirty<>0", null, null, null, "updated_ms ASC").use { c -> val o = ArrayList<Row>(); while (c.moveToNext()) o.add(rowOf(c)); o }

    /**
     * Sorted by next_due_ms rather than due_ms, so the soonest upcoming occurrence comes first.
     */
    fun reminders(): List<ReminderRow> = readableDatabase.query("reminders", null, null, null, null, null, "next_due_ms ASC").use { c ->
        val o = ArrayList<ReminderRow>(); while (c.moveToNext()) o.add(remOf(c)); o }
    fun reminder(id: String): ReminderRow? = readableDatabase.query("reminders", null, "id=?", arrayOf(id), null, null, null).use { c -> if (c.moveToFirst()) remOf(c) else null }
    private fun remOf(c: Cursor) = ReminderRow(
        c.getString(c.getColumnIndexOrThrow("id")), c.getLong(c.getColumnIndexOrThrow("due_ms")),
        c.getLong(c.getColumnIndexOrThrow("next_due_ms")), c.getString(c.getColumnIndexOrThrow("repeat")) ?: "none",
        c.getString(c.getColumnIndexOrThrow("notify_text")) ?: "Reminder",
        c.getBlob(c.getColumnIndexOrThrow("title_ct")), c.getBlob(c.getColumnIndexOrThrow("title_nonce")),
        c.getString(c.getColumnIndexOrThrow("key_id")), c.getString(c.getColumnIndexOrThrow("linked_note_id")),
        c.getString(c.getColumnIndexOrThrow("status")) ?: "pending",
        c.getInt(c.getColumnIndexOrThrow("override_quiet")) != 0, c.getInt(c.getColumnIndexOrThrow("dirty")))
    /**
     * A null title_ct, title_nonce, key_id or linked_note_id is stored as SQL NULL. Like putNote,
     * this replaces the entire row.
     */
    fun putReminder(r: ReminderRow) {
        val cv = ContentValues().apply {
            put("id", r.id); put("due_ms", r.dueMs); put("next_due_ms", r.nextDueMs); put("repeat", r.repeat); put("notify_text", r.notifyText)
            put("title_ct", r.titleCt); put("title_nonce", r.titleNonce); put("key_id", r.keyId); put("linked_note_id", r.linkedNoteId)
            put("status", r.status); put("override_quiet", if (r.overrideQuiet) 1 else 0); put("dirty", r.dirty)
        }
        writableDatabase.insertWithOnConflict("reminders", null, cv, SQLiteDatabase.CONFLICT_REPLACE)
    }
    fun deleteReminderRow(id: String) { writableDatabase.delete("reminders", "id=?", arrayOf(id)) }

    fun kv(k: String): String? = readableDatabase.query("kv", arrayOf("v"), "k=?", arrayOf(k), null, null, null).use { c -> if (c.moveToFirst()) c.getString(0) else null }
    fun setKv(k: String, v: String?) {
        if (v == null) writableDatabase.delete("kv", "k=?", arrayOf(k))
        else writableDatabase.insertWithOnConflict("kv", null, ContentValues().apply { put("k", k); put("v", v) }, SQLiteDatabase.CONFLICT_REPLACE)
    }

    /**
     * The composite primary key together with CONFLICT_IGNORE makes this idempotent: adding the
     * same pair twice leaves one row and raises no error.
     */
    fun addPendingFile(noteId: String, fileId: String) {
        writableDatabase.insertWithOnConflict("pending_files", null, ContentValues().apply { put("note_id", noteId); put("file_id", fileId) }, SQLiteDatabase.CONFLICT_IGNORE)
    }
    /** (noteId, fileId) pairs still pending. */
    fun pendingFiles(): List<Pair<String, String>> =
        readableDatabase.query("pending_files", null, null, null, null, null, null).use { c -> val o = ArrayList<Pair<String, String>>(); while (c.moveToNext()) o.add(c.getString(0) to c.getString(1)); o }
    /**
     * Deletes only the exact pair given. Other files pending for the same note stay, and an absent
     * pair is a no-op.
     */
    fun removePendingFile(noteId: String, fileId: String) {
        writableDatabase.delete("pending_files", "note_id=? AND file_id=?", arrayOf(noteId, fileId))
    }

    /**
     * This deletes rows, not tables, so the schema and the database version stay the same.
     */
    fun wipe() { writableDatabase.apply { delete("notes", null, null); delete("reminders", null, null); delete("kv", null, null); delete("pending_files", null, null) } }
}
