package com.telriRen.gov.np.ui.screens

import androidx.compose.runtime.MutableState

import com.telriRen.gov.np.core.ChatRowModel
import com.telriRen.gov.np.core.nc2app.Nc2

private suspend fun sendDraft(target: ChatRowModel, body: String, nc2Reply: String?, notConnected: MutableState<Boolean>) {
    val res = Nc2.sendText(target.peerId, body, replyToMsgId = nc2Reply)
    // Only the not_connected failure sets the flag. Other failures leave it unchanged.
    if (res is Nc2.SendResult.Failed && res.reason == "not_connected") notConnected.value = true
}
