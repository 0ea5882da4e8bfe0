package com.telriRen.gov.np.ui.screens

import com.telriRen.gov.np.core.ChatSafety

/** Load chat history for the chat, except for the "singha" chat. */
internal suspend fun loadChatThread(chatId: String) {
    // Empty ids and the "singha" chat never call ChatSafety.loadThread.
    if (chatId.isNotEmpty() && chatId != "singha") ChatSafety.loadThread(chatId)
}
