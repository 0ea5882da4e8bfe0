/*
 * Deletes one uploaded video on the server; on success drops it from the shown list, and either
 * way sets a snackbar message.
 */
package com.telriRen.gov.np.ui.screens.jhalak

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

import com.telriRen.gov.np.core.jhalak.JhalakApi

internal suspend fun deleteUpload(
    target: JhalakApi.Video,
    items: SnapshotStateList<JhalakApi.Video>,
    snack: MutableState<String?>
) {
    runCatching { JhalakApi.delete(target.id) }.onSuccess {
        // Removes by id, so any entry sharing the target's id goes.
        items.removeAll { it.id == target.id }; snack.value = "Deleted."
    }.onFailure { snack.value = it.message }
}
