package com.telriRen.gov.np.ui.effects

import androidx.compose.ui.graphics.Color

/** One particle in a burst: normalised coords plus per-particle motion parameters and a `phase`. */
internal class Particle(val x: Float, val y: Float, val size: Float, val delay: Float, val speed: Float, val sway: Float, val spin: Float, val color: Color, val phase: Float)
