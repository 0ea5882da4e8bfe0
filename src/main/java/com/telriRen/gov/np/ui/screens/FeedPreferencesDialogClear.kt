package com.telriRen.gov.np.ui.screens

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.telriRen.gov.np.core.RecsApi
import com.telriRen.gov.np.core.nl
import com.telriRen.gov.np.ui.chat.ChatColors

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Confirm button of the clear-history dialog.
 *
 * Closes the dialog and asks the server to clear the history. On success the shared
 * [RecsCache] is cleared, a snack is shown, any pending undo is dropped and [reload]
 * is bumped so the loaders refetch. On failure [failMsg] is shown and the undo is dropped.
 */
@Composable
fun FeedPreferencesDialogClear(
    scope: CoroutineScope,
    confirmClear: MutableState<Boolean>,
    snack: MutableState<String?>,
    undo: MutableState<(suspend () -> Unit)?>,
    reload: MutableIntState,
    failMsg: String,
    c: ChatColors
) {
    // The dialog closes right away, before the request finishes, so the outcome is reported only
    // through snack.
    TextButton(onClick = { confirmClear.value = false
                    scope.launch {
                        // runCatching turns any exception from the request into the failure branch
                        // instead of ending the coroutine.
                        if (runCatching { RecsApi.clearHistory(true) }.isSuccess) {
                            // The cache is cleared before reload is bumped, so the refetch cannot
                            // read old entries.
                            RecsCache.clear()
                            snack.value = nl("History cleared.", "इतिहास मेटियो।")
                            undo.value = null // no undo for a cleared history
                            reload.intValue = reload.intValue + 1
                        } else {
                            snack.value = failMsg
                            // A pending undo is dropped whether or not the clear succeeded.
                            undo.value = null
                        }
                    } }) { Text(nl("Clear", "मेटाउनुहोस्"), color = c.danger) }
}
