/*
 * Wraps the save as a no-argument callback. Each call launches saveInterests in the given scope
 * and returns at once.
 */
package com.telriRen.gov.np.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.telriRen.gov.np.core.RecsApi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class SaveInterestsLambda(
    private val scope: CoroutineScope,
    private val errorState: MutableState<String>,
    private val savingState: MutableState<Boolean>,
    private val chosen: SnapshotStateList<String>,
    private val onSaved: (RecsApi.Prefs) -> Unit,
) : () -> Unit {
    override fun invoke() {
        // Saves the picked interests in the background
        scope.launch {
            // Each invocation starts its own coroutine, so repeated calls can overlap. Only
            // saveInterests resets savingState.
            saveInterests(chosen, onSaved, errorState, savingState)
        }
    }
}
