/*
 * Forwards a message's text to another chat over Nc2 and shows the outcome through
 * Connections.notify. The public forward launches the send, so callers don't need to suspend.
 */
package com.telriRen.gov.np.ui.screens

import com.telriRen.gov.np.core.ChatRowModel
import com.telriRen.gov.np.core.Connections
import com.telriRen.gov.np.core.l10n
import com.telriRen.gov.np.core.nc2app.Nc2
import com.telriRen.gov.np.ui.chat.ChatMsg
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private suspend fun forwardMessage(to: ChatRowModel, text: String) {
    val res = Nc2.sendText(to.peerId, text)
    // Only a Failed result counts as a failure, and any other result is reported as forwarded.
    val failed = res is Nc2.SendResult.Failed
    Connections.notify(if (failed) l10n("Couldn't forward to ${to.name}", "${to.name} \u0915\u094b \u092b\u093c\u0949\u0930\u0935\u0930\u094d\u0921 \u0928\u0939\u0940\u0902 \u0939\u094b \u0938\u0915\u093e") else l10n("Forwarded to ${to.name}", "${to.name} \u0915\u094b \u092b\u093c\u0949\u0930\u0935\u0930\u094d\u0921 \u0915\u093f\u092f\u093e \u0917\u092f\u093e"))
}

/** Forwards [m]'s text to [to] in [scope]. */
internal fun forward(scope: CoroutineScope, m: ChatMsg, to: ChatRowModel) {
    // The send runs in the caller's scope, so cancelling that scope abandons it.
    scope.launch { forwardMessage(to, m.text) }
}
