/*
 * Forwards a thread's theme id and accent to ChatSafety.setTheme unchanged.
 */
package com.telriRen.gov.np.ui.chat

import com.telriRen.gov.np.core.ChatSafety

internal suspend fun setChatTheme(thread: String, id: String, accent: String): String? = ChatSafety.setTheme(thread, id, accent)
