/*
 * Forwards a group rename to ChatSafety.renameGroup and returns its result unchanged.
 */
package com.telriRen.gov.np.ui.chat

import com.telriRen.gov.np.core.ChatSafety

internal suspend fun renameChatGroup(thread: String, newName: String): String? = ChatSafety.renameGroup(thread, newName)
