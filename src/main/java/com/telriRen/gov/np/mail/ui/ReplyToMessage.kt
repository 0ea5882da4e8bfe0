/*
 * Callback that calls reply with me, the detail state and the message. It passes false where the
 * reply-all actions pass true.
 */
package com.telriRen.gov.np.mail.ui

import androidx.compose.runtime.MutableState
import com.telriRen.gov.np.mail.MailMessage
import com.telriRen.gov.np.mail.MailThreadDetail

class ReplyToMessage(
    private val message: MailMessage,
    private val me: String,
    private val detail: MutableState<MailThreadDetail?>
) : () -> Unit {
    override fun invoke() { reply(me, detail, message, false) }
}
