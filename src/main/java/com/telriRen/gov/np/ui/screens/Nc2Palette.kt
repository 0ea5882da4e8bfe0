/*
 * Supplies the NC2 screen colours as getters that re-read Tokens.isDark on every access, so each
 * read returns the current dark or light value rather than one fixed when the object was created.
 */
package com.telriRen.gov.np.ui.screens

import androidx.compose.ui.graphics.Color
import com.telriRen.gov.np.ui.theme.Tokens

/**
 * The NC2 palette, resolved against the app's light/dark theme ([Tokens.isDark]).
 */
object Nc2Palette {
    val paper get() = if (Tokens.isDark) Color(0xFF121211) else Color(0xFFFBF9F4)
    val ink get() = if (Tokens.isDark) Color(0xFFEDEAE2) else Color(0xFF1A1A1A)
    val green get() = if (Tokens.isDark) Color(0xFF2F9464) else Color(0xFF0E5F3D)
    val muted get() = if (Tokens.isDark) Color(0xFFB5B1A7) else Color(0xFF55534E)
    val faint get() = if (Tokens.isDark) Color(0xFF8A867D) else Color(0xFF8C8980)
    /**
     * Unlike the other colours, rule has a low alpha byte (0x1F of 0xFF), so it tints whatever
     * lies beneath it instead of painting an opaque colour.
     */
    val rule get() = if (Tokens.isDark) Color(0x1FFFFFFF) else Color(0x1F1A1A1A)
    val amber get() = if (Tokens.isDark) Color(0xFFE8B45A) else Color(0xFF8A5A00)
    val amberBg get() = if (Tokens.isDark) Color(0xFF3A2E17) else Color(0xFFFFF4DC)
    val red get() = if (Tokens.isDark) Color(0xFFF0607A) else Color(0xFF9B1C1C)
    val redBg get() = if (Tokens.isDark) Color(0xFF3A1B21) else Color(0xFFFBE9E9)
    val greyBg get() = if (Tokens.isDark) Color(0xFF2A2925) else Color(0xFFEFEDE7)
}
