package com.telriRen.gov.np.notes

import com.telriRen.gov.np.core.nc2.Nc2File
import com.telriRen.gov.np.core.nc2.Prim

/**
 * Attaches bytes onto a note being built: encrypts them immediately,
 * keeps the encrypted bytes cached locally, and records the file as
 * pending on the note.
 */
internal suspend fun buildNoteFile(bytes: ByteArray, noteId: String, mime: String, name: String): NoteFile {
    // 26214400 bytes is 25 × 1024 × 1024, the same cap used when downloading.
    require(bytes.size <= 26214400) { "Files must be under 25 MB" }
    Nc2Dependencies.ensure()
    // Each file gets its own fresh 32-byte key, returned base64-encoded in the NoteFile.
    val fk = Prim.random(32)
    val (stored, sha) = Nc2File.encrypt(fk, bytes)
    // The cap is checked again on the encrypted bytes, since those are what get cached and
    // uploaded.
    require(stored.size <= 26214400) { "Files must be under 25 MB" }
    val fileId = NotesRepo.newId()
    NotesRepo.cacheFile(fileId).writeBytes(stored)
    NotesRepo.dbOrThrow().addPendingFile(noteId, fileId)
    return NoteFile(
        fileId,
        NotesHttp.b64(fk),
        NotesHttp.b64(sha),
        mime,
        name.take(120),
        bytes.size.toLong(),
    )
}
