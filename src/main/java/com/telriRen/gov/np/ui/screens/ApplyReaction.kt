/*
 * Sends a message's reaction changes to the chat's peer through Nc2, with every removed emoji
 * first and then the optional added one.
 */
package com.telriRen.gov.np.ui.screens

import com.telriRen.gov.np.core.ChatRowModel
import com.telriRen.gov.np.core.nc2app.Nc2
import com.telriRen.gov.np.ui.chat.ChatMsg
import com.telriRen.gov.np.ui.chat.ReactionLogic

internal suspend fun applyReaction(change: ReactionLogic.Change, target: ChatRowModel, message: ChatMsg) {
    change.remove.forEach { e -> Nc2.react(target.peerId, message.id, e, false) }
    change.add?.let { e -> Nc2.react(target.peerId, message.id, e, true) }
}
