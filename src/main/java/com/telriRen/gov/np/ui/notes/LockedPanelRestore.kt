/*
 * Restores keys from the typed recovery code. A null result counts as success, which clears the
 * code field and starts a sync.
 */
package com.telriRen.gov.np.ui.notes

import android.content.Context

import androidx.compose.runtime.MutableState

import com.telriRen.gov.np.notes.NotesKeys
import com.telriRen.gov.np.notes.NotesRepo

internal suspend fun lockedPanel_restore(ctx: Context, code: MutableState<String>, err: MutableState<String?>, busy: MutableState<Boolean>) {
    err.value = NotesKeys.restoreWithRecoveryCode(ctx, code.value)
    // busy is cleared before the success check, so it resets after a failed restore too.
    busy.value = false
    if (err.value == null) {
        code.value = ""
        NotesRepo.syncNow()
    }
}
