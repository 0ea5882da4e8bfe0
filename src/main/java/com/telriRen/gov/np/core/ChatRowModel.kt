package com.telriRen.gov.np.core

/**
 * One row of the chat list.
 */
data class ChatRowModel(
    val id: String,
    val name: String,
    val suffix: String?,
    val initials: String,
    val avatarKey: String,
    val timestamp: String,
    val preview: String,
    val showLock: Boolean,
    val showAttach: Boolean,
    val unread: Int,
    val sovereign: Boolean,
    val isAi: Boolean,
    val routeId: String,
    val peerId: String,
    val isRegistered: Boolean,
    val handle: String? = null,
)
