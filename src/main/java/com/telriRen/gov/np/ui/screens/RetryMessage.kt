/*
 * Asks Nc2 to resend a message, by its id, to the chat's peer.
 */
package com.telriRen.gov.np.ui.screens

import com.telriRen.gov.np.core.ChatRowModel
import com.telriRen.gov.np.core.nc2app.Nc2
import com.telriRen.gov.np.ui.chat.ChatMsg

internal suspend fun retryMessage(target: ChatRowModel, message: ChatMsg) {
    Nc2.retry(target.peerId, message.id)
}
