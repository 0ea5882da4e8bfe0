/*
 * Forwards a thread's quick-reaction emoji to ChatSafety.setQuickReaction unchanged.
 */
package com.telriRen.gov.np.ui.chat

import com.telriRen.gov.np.core.ChatSafety

internal suspend fun setQuickReaction(thread: String, emoji: String): String? = ChatSafety.setQuickReaction(thread, emoji)
