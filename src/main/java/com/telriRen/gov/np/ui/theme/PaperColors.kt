package com.telriRen.gov.np.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * One token set per mode. Every field must be filled in both PaperLight and PaperDark.
 */
data class PaperColors(
    val dark: Boolean,
    val bg: Color,
    val surface: Color,
    val surface2: Color,
    /** Paper tint for inset panels, between [bg] and [surface2]. */
    val paper2: Color,
    val ink: Color,
    val ink2: Color,
    val ink3: Color,
    /** Faintest ink: hints and disabled text, a step below [ink3]. */
    val ink4: Color,
    val green: Color,
    val greenTint: Color,
    val onGreen: Color,
    val border: Color,
    val danger: Color,
    val dangerTint: Color,
    val warning: Color,
    val warningTint: Color,
    val highlight: Color,
)
