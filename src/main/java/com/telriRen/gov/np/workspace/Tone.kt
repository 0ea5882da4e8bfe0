/*
 * A soft colour paired with an ink colour for one visual tone.
 */
package com.telriRen.gov.np.workspace

import androidx.compose.ui.graphics.Color

data class Tone(val soft: Color, val ink: Color)
