/*
 * Stroke for an RxLayer; color may be null, and opacity defaults to 1f.
 */
package com.telriRen.gov.np.ui.chat

data class RxStroke(val color: Long?, val width: Float, val opacity: Float = 1f, val round: Boolean = true)
