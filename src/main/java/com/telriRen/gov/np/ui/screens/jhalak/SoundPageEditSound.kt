/*
 * Sends one sound's edited fields to JhalakApi.editSound and routes the outcome: the returned
 * sound goes to onSaved, while a failure clears busy and fills error.
 */
package com.telriRen.gov.np.ui.screens.jhalak

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

import com.telriRen.gov.np.core.jhalak.JhalakApi

/** Saves the edited sound; on failure clears the busy flag and shows the error. */
internal suspend fun saveEditedSound(
    sound: JhalakApi.Sound,
    title: MutableState<String>,
    titleNe: MutableState<String>,
    category: MutableState<String>,
    moods: SnapshotStateList<String>,
    visibility: MutableState<String>,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    onSaved: (JhalakApi.Sound) -> Unit,
) {
    // Only the failure path resets busy; on success the flag is left as it is and onSaved decides
    // what follows.
    runCatching {
        // Both titles are trimmed before sending, but category, moods and visibility are sent
        // unchanged.
        JhalakApi.editSound(
            sound.id,
            title.value.trim(),
            titleNe.value.trim(),
            category.value,
            moods.toList(),
            visibility.value,
        )
    }.onSuccess { edited ->
        onSaved(edited)
    }.onFailure { ex ->
        busy.value = false
        error.value = soundUploadError(ex, null)
    }
}
