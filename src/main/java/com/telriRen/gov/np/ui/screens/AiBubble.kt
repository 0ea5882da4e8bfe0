package com.telriRen.gov.np.ui.screens

/**
 * Visible in this package (AiScreen); bullets, ts and meta default to null.
 */
internal data class AiBubble(
    val body: String,
    val incoming: Boolean,
    val bullets: List<String>? = null,
    val ts: String? = null,
    val meta: String? = null,
    val isError: Boolean = false,
)
