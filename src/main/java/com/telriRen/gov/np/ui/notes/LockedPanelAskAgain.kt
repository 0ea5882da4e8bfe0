/*
 * A suspending wrapper that calls NotesKeys.askAgain and returns nothing.
 */
package com.telriRen.gov.np.ui.notes

import com.telriRen.gov.np.notes.NotesKeys

internal suspend fun lockedPanel_askAgain() {
    NotesKeys.askAgain()
}
