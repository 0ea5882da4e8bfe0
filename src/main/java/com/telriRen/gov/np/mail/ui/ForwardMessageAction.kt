/*
 * Wraps a message and the thread-detail state as a no-argument callback that hands both to
 * forward, detail first.
 */
package com.telriRen.gov.np.mail.ui

import androidx.compose.runtime.MutableState
import com.telriRen.gov.np.mail.MailMessage
import com.telriRen.gov.np.mail.MailThreadDetail

class ForwardMessageAction(
    private val message: MailMessage,
    private val detail: MutableState<MailThreadDetail?>

) : () -> Unit {
    override fun invoke() { forward(detail, message) }
}
