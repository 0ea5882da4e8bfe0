package com.telriRen.gov.np.notes

/** Reseals the note under the active key, stores it as dirty and schedules a sync. */
internal fun save21(note: Note): Note {
    val d = NotesRepo.dbOrThrow()
    val key = NotesKeys.active()
        ?: throw IllegalStateException("Notes are locked on this phone")
    val existing = d.note(note.id)
    // A note not yet stored starts from 0, so its first save becomes version 1. An unsynced note
    // builds on the version the server has, not on its own earlier proposal.
    val baseVersion = if (existing != null && existing.dirty != 0) existing.serverVersion else existing?.version ?: 0L
    val now = System.currentTimeMillis()
    val bumped = note.copy(
        version = baseVersion,
        modifiedMs = now,
        localModifiedMs = now,
        encrypted = true,
        keyId = key.keyId,
    )
    // Sealed under the next version: stored version 3 is resealed as 4, with serverVersion staying
    // 3.
    val sealed = NotesCrypto.sealNote(key, note.id, baseVersion + 1, bumped.toPlainJson())
    d.putNote(
        NotesDb.Row(
            id = note.id, serverVersion = baseVersion, version = baseVersion + 1,
            syncSeq = existing?.syncSeq ?: 0L, keyId = key.keyId,
            nonce = sealed.nonce, ciphertext = sealed.ciphertext,
            deleted = false, createdMs = existing?.createdMs ?: note.createdMs.takeIf { it > 0 } ?: now,
            modifiedMs = now, dirty = 1,
        ),
    )
    // The stored row is read back, so the result matches what was written.
    val result = NotesRepo.open(d.note(note.id)!!)
    // The saved note moves to the front, replacing any earlier copy.
    NotesRepo.notes.value = (listOf(result) + NotesRepo.notes.value.filterNot { it.id == note.id })
    NotesRepo.requestSync()
    return result
}
