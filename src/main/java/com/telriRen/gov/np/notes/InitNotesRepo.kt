package com.telriRen.gov.np.notes

/** First read of local data. */
internal suspend fun initNotesRepo() {
    // This only loads local data; no sync is requested here.
    NotesRepo.reload()
}
