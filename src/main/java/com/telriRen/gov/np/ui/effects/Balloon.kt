package com.telriRen.gov.np.ui.effects

import androidx.compose.ui.graphics.Color

/**
 * Fields are read as given; the class is shared by the effects in this package.
 */
internal data class Balloon(val xPct: Float, val color: Color, val delay: Float)
