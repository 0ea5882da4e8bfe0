/*
 * Bundles a message, me and the thread-detail state into a callback that calls reply with its last
 * argument set to true.
 */
package com.telriRen.gov.np.mail.ui

import androidx.compose.runtime.MutableState
import com.telriRen.gov.np.mail.MailMessage
import com.telriRen.gov.np.mail.MailThreadDetail

class ReplyAllToMessage(
    private val message: MailMessage,
    private val me: String,
    private val detail: MutableState<MailThreadDetail?>

) : () -> Unit {
    override fun invoke() { reply(me, detail, message, true) }
}
