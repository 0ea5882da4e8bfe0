package com.telriRen.gov.np.notes

/** Key state changed: reload local data and request an immediate sync. */
internal suspend fun onKeysChangedRepo() {
    NotesRepo.reload()
    // A delay of 0 starts sync at once, unlike the 300 ms used after reminder edits.
    NotesRepo.requestSync(0L)
}
