package com.telriRen.gov.np.ui.screens

// ---- Bubble UI model ----
internal data class UiBubble(
    val id: String,
    val body: String,
    val incoming: Boolean,
    val e2e: Boolean,
    val status: String?,
    val reactions: List<UiReaction> = emptyList(),
    val urgent: Boolean = false,
    val ts: Long = System.currentTimeMillis(),
    val failedReason: String? = null,
    val retryable: Boolean = false,
    val rateLimited: Boolean = false,
    val from: String = "",
    val fromName: String? = null,
)
