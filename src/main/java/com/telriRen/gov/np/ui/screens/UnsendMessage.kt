package com.telriRen.gov.np.ui.screens

import com.telriRen.gov.np.core.ChatRowModel
import com.telriRen.gov.np.core.Connections
import com.telriRen.gov.np.core.nc2app.Nc2
import com.telriRen.gov.np.ui.chat.ChatMsg

/** Unsend [msg] in [target]'s chat and notify the user if it fails. */
suspend fun unsend(target: ChatRowModel, msg: ChatMsg) {
    val peer = target.peerId
    // Only a Failed result notifies the user; every other result is ignored silently.
    when (Nc2.unsend(peer, msg.id)) {
        is Nc2.SendResult.Failed ->
            Connections.notify("Couldn't unsend. Try again")
        else -> Unit
    }
}
