/*
 * Holds a duration in milliseconds plus a width and height, any of which may be null.
 */
package com.telriRen.gov.np.ui.screens.jhalak

internal data class Probe(val durationMs: Long?, val width: Int?, val height: Int?)
