/*
 * A suspending wrapper that unrestricts one thread, passing it as the only array entry.
 */
package com.telriRen.gov.np.ui.chat

import com.telriRen.gov.np.core.ChatSafety

private class UnrestrictThreadAction(private val thread: String) {
    suspend operator fun invoke(): String? = ChatSafety.unrestrict(thread, arrayOf(thread))
}
