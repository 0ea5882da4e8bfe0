/*
 * Behaves like ReplyAllToMessage: invoking it calls reply with me, the detail state, the message
 * and true as the last argument.
 */
package com.telriRen.gov.np.mail.ui

import androidx.compose.runtime.MutableState
import com.telriRen.gov.np.mail.MailMessage
import com.telriRen.gov.np.mail.MailThreadDetail

class ReplyAllToMessage2(
    private val message: MailMessage,
    private val me: String,
    private val detail: MutableState<MailThreadDetail?>

) : () -> Unit {
    override fun invoke() { reply(me, detail, message, true) }
}
