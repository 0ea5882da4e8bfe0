/*
 * Calls ChatSafety.setGroupPhoto for the thread with a null photo argument.
 */
package com.telriRen.gov.np.ui.chat

import com.telriRen.gov.np.core.ChatSafety

private class SetGroupPhotoAction(private val thread: String) {
    suspend operator fun invoke(): String? = ChatSafety.setGroupPhoto(thread, null)
}
