package com.telriRen.gov.np.ui.screens

import com.telriRen.gov.np.core.ChatSafety

/** Lifts the block on the given user. */
private suspend fun unblockContact(id: String) {
    // Always passes an empty array as the second argument to unblock.
    ChatSafety.unblock(id, emptyArray())
}
