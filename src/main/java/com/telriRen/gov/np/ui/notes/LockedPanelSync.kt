/*
 * A suspending wrapper that calls NotesRepo.syncNow and returns nothing.
 */
package com.telriRen.gov.np.ui.notes

import com.telriRen.gov.np.notes.NotesRepo

internal suspend fun lockedPanel_sync() {
    NotesRepo.syncNow()
}
