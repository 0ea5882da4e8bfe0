/*
 * Supplies a fixed set of light or dark colors, all chosen once in the constructor from the dark
 * flag.
 */
package com.telriRen.gov.np.ui.components

import androidx.compose.ui.graphics.Color

internal class RxPalette(dark: Boolean) {
    val ink = if (dark) Color(0xFFF1EFE9) else Color(0xFF1A1A1A)
    val ink2 = if (dark) Color(0xFFB9B6AE) else Color(0xFF55534E)
    val surface = if (dark) Color(0xFF23262A) else Color.White
    val line = if (dark) Color(0x24FFFFFF) else Color(0x1A000000)
    val green = if (dark) Color(0xFF6FD3A2) else Color(0xFF0E5F3D)
    /**
     * tipBg equals ink in both modes, so tips use the text color as their background.
     */
    val tipBg = if (dark) Color(0xFFF1EFE9) else Color(0xFF1A1A1A)
    val tipFg = if (dark) Color(0xFF1A1A1A) else Color.White
}
