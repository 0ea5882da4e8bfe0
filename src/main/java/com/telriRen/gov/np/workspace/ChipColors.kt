package com.telriRen.gov.np.workspace

import androidx.compose.ui.graphics.Color

/** Chip background and foreground colors. */
data class ChipColors(val bg: Color, val fg: Color)
