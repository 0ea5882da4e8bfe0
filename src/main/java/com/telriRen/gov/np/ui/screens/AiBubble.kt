package com.telriRen.gov.np.ui.screens

/**
 * Visible only in this file; bullets, ts and meta default to null.
 */
private data class AiBubble(
    val body: String,
    val incoming: Boolean,
    val bullets: List<String>? = null,
    val ts: String? = null,
    val meta: String? = null,
    val isError: Boolean = false,
)
