/*
 * Behaves like ForwardMessageAction: invoking it passes the held thread-detail state, then the
 * message, to forward.
 */
package com.telriRen.gov.np.mail.ui

import androidx.compose.runtime.MutableState
import com.telriRen.gov.np.mail.MailMessage
import com.telriRen.gov.np.mail.MailThreadDetail

class ForwardMessageAction2(
    private val message: MailMessage,
    private val detail: MutableState<MailThreadDetail?>
) : () -> Unit {
    override fun invoke() { forward(detail, message) }
}
