/*
 * Suspend callable that unblocks the row's peer for this one chat id and passes any non-null
 * result to Connections.notify.
 */
package com.telriRen.gov.np.ui.screens

import com.telriRen.gov.np.core.ChatRowModel
import com.telriRen.gov.np.core.ChatSafety
import com.telriRen.gov.np.core.Connections

internal class UnblockInChat(
    private val model: ChatRowModel,
    private val chatId: String
) {
    suspend operator fun invoke() {
        val s = ChatSafety.unblock(model.peerId, arrayOf(chatId))
        if (s != null) {
            Connections.notify(s)
        }
    }
}
