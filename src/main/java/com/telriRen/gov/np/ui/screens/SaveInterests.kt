/*
 * Sends the chosen interests to RecsApi.putPrefs, hands the returned prefs to onSaved on success,
 * or sets a bilingual error message on failure.
 */
package com.telriRen.gov.np.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.telriRen.gov.np.core.RecsApi
import com.telriRen.gov.np.core.nl

internal suspend fun saveInterests(
    chosen: SnapshotStateList<String>,
    onSaved: (RecsApi.Prefs) -> Unit,
    errorState: MutableState<String>,
    savingState: MutableState<Boolean>,
) {
    // runCatching routes any exception thrown by putPrefs into onFailure instead of to the caller.
    runCatching {
        RecsApi.putPrefs(
            mapOf<String, Any?>("interests" to chosen.toList())
        )
    }.onSuccess { prefs ->
        onSaved(prefs)
    }.onFailure {
        errorState.value =
            nl(
                "Couldn't save your picks. Try again.",
                "छनोट सुरक्षित हुन सकेन। फेरि प्रयास गर्नुहोस्।",
            )
    }
    // Runs after either outcome, so the saving flag is cleared whether the request succeeded or
    // failed.
    savingState.value = false
}
