/*
 * Forwards a thread mute request to ChatSafety.setMute and returns its result unchanged.
 */
package com.telriRen.gov.np.ui.chat

import com.telriRen.gov.np.core.ChatSafety

internal suspend fun muteChat(thread: String, duration: String): String? = ChatSafety.setMute(thread, duration)
