package com.telriRen.gov.np.mail.ui

import androidx.compose.runtime.MutableState
import com.telriRen.gov.np.mail.MailThread
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class MailSearchFlagToggle(
    private val scope: CoroutineScope,
    private val resultsDelegate: MutableState<List<MailThread>>,
    private val thread: MailThread
) : Function0<Unit> {
    override fun invoke() {
        // Builds a new list rather than editing in place, so the state write is seen; entries with
        // other ids are kept as they are.
        setMailSearchResults(resultsDelegate, mailSearchResults(resultsDelegate).map {
            if (it.id == thread.id) {
                // The new value comes from the captured thread's flag, not from the current entry.
                it.copy(flagged = !thread.flagged)
            } else {
                it
            }
        })
        // The list is set before the sync is launched.
        scope.launch { MailSearchFlagSync(thread) }
    }
}
