package com.telriRen.gov.np.ui.screens

// ---- Bubble UI model ----
private data class UiBubble(
    val id: String,
    val body: String,
    val incoming: Boolean,
    val e2e: Boolean,
    val delivery: String?,
    val reactions: List<UiReaction> = emptyList(),
    val urgent: Boolean = false,
    val ts: Long = System.currentTimeMillis(),
    val failedReason: String? = null,
    val retryable: Boolean = false,
    val from: String = "",
    val fromName: String? = null,
)
