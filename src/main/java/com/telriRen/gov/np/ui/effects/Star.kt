package com.telriRen.gov.np.ui.effects

/** A star: position as fractions of the canvas, a radius and a twinkle `phase`. */
internal data class Star(val xPct: Float, val yPct: Float, val radius: Float, val phase: Float)
