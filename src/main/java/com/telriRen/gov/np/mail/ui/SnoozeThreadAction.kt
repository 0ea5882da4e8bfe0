/*
 * Snoozes one thread by passing its id list and at unchanged to MailActions.snooze.
 */
package com.telriRen.gov.np.mail.ui

internal class SnoozeThreadAction(
    private val threadId: String,
    private val at: Long,
) {
    suspend fun run() {
        MailActions.snooze(listOf(threadId), at)
    }
}
