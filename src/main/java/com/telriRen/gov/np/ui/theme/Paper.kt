/*
 * Holds the light and dark PaperColors palettes and a composable paper() that returns one of them
 * based on appIsDark(), so callers read one palette that follows the theme preference. Because
 * appIsDark() reads the Compose state ThemeMode.pref, changing the preference recomposes callers
 * with the other palette.
 */
package com.telriRen.gov.np.ui.theme

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Light palette. Border is the ink colour at low alpha (0x1F) rather than an opaque grey, so it
 * darkens whatever lies beneath it.
 */
val PaperLight = PaperColors(
    dark = false,
    bg = Color(0xFFFBF9F4),
    surface = Color(0xFFFFFFFF),
    surface2 = Color(0xFFF3F0E8),
    paper2 = Color(0xFFF6F3EC),
    ink = Color(0xFF1A1A1A),
    ink2 = Color(0xFF55534E),
    ink3 = Color(0xFF8C8980),
    ink4 = Color(0xFFB4B0A6),
    green = Color(0xFF0E5F3D),
    greenTint = Color(0xFFE7F0EB),
    onGreen = Color(0xFFFFFFFF),
    border = Color(0x1F1A1A1A),
    danger = Color(0xFFB0102F),
    dangerTint = Color(0xFFFCE7EB),
    warning = Color(0xFF8A5A08),
    warningTint = Color(0xFFFBF0DC),
    highlight = Color(0xFFFFF3B0),
)

/**
 * Dark palette. onGreen is near-black to pair with the lighter green used here, and border again
 * reuses ink at a low alpha (0x26).
 */
val PaperDark = PaperColors(
    dark = true,
    bg = Color(0xFF151513),
    surface = Color(0xFF1F1F1C), // a touch lighter than bg for cards
    surface2 = Color(0xFF292925), // a visible step above surface
    paper2 = Color(0xFF1B1B18),
    ink = Color(0xFFECE9E1), // warm near-white
    ink2 = Color(0xFFB5B1A7),
    ink3 = Color(0xFF7F7B72),
    ink4 = Color(0xFF5C5952),
    green = Color(0xFF5DBB8A),
    greenTint = Color(0xFF1C3328),
    onGreen = Color(0xFF0C1A12),
    border = Color(0x26ECE9E1),
    danger = Color(0xFFF08A9C),
    dangerTint = Color(0xFF3A1B21),
    warning = Color(0xFFE8B45A),
    warningTint = Color(0xFF3A2E17),
    highlight = Color(0xFF4A4220),
)

/** Token bag following the active dark toggle. */
@Composable
fun paper(): PaperColors = if (appIsDark()) PaperDark else PaperLight
