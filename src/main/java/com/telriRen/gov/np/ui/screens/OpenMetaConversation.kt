package com.telriRen.gov.np.ui.screens

import com.telriRen.gov.np.core.ChatRowModel
import com.telriRen.gov.np.core.nc2app.Nc2

internal suspend fun openMetaConversation(
    metaState: () -> ChatRowModel?,
    nc2State: () -> Nc2.Status,
) {
    val meta = metaState() ?: return
    val peerId = meta.peerId ?: return
    if (nc2State().phase == Nc2.Phase.Active && peerId != "singha") {
        Nc2.openConversation(peerId)
    }
}
