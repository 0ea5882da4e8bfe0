/*
 * Toggles a search result's flag. The shared results list is updated at once, then the flag or
 * unflag action is sent in the background.
 */
package com.telriRen.gov.np.mail.ui

import androidx.compose.runtime.MutableState
import com.telriRen.gov.np.mail.MailThread
import kotlin.collections.listOf
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch



internal suspend fun toggleFlag(thread: MailThread) {
    MailActions.run(listOf(thread.id), if (thread.flagged) "unflag" else "flag")
}

internal class MailSearchFlagToggle(
    private val scope: CoroutineScope,
    private val resultsDelegate: MutableState<List<MailThread>>,
    private val thread: MailThread
) : Function0<Unit> {
    override fun invoke() {
        // The list is replaced with a mapped copy rather than changed in place, so the state sees
        // a new value and recomposes.
        resultsDelegate.value = resultsDelegate.value.map {
            if (it.id == thread.id) {
                // The new value comes from the captured thread's flag, not from it.flagged, so
                // every call on one instance writes the same value.
                it.copy(flagged = !thread.flagged)
            } else {
                it
            }
        }
        scope.launch { toggleFlag(thread) }
    }
}
