package com.telriRen.gov.np.mail.ui

import com.telriRen.gov.np.mail.MailThread

import kotlin.collections.listOf

internal suspend fun toggleFlag(thread: MailThread) {
    // Sends the opposite of the thread's current flag state, for this thread only.
    MailActions.run(listOf(thread.id), if (thread.flagged) "unflag" else "flag")
}
