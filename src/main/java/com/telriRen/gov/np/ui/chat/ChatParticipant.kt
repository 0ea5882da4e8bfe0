package com.telriRen.gov.np.ui.chat

/**
 * A chat member keyed by userId; only handle may be null.
 */
data class ChatParticipant(
    val userId: String,
    val name: String,        // display name
    val handle: String?,     // may be null
    val isMe: Boolean,
)
