/*
 * Wraps a suspending ChatSafety.block call for one thread and returns its nullable string.
 */
package com.telriRen.gov.np.ui.chat

import com.telriRen.gov.np.core.ChatSafety

private class BlockThreadAction(private val thread: String) {
    suspend operator fun invoke(): String? = ChatSafety.block(thread, arrayOf(thread))
}
