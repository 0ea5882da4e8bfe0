/*
 * Gives the people screens their colours and serif font. Each colour is a getter that checks
 * Tokens.isDark on every read and returns the dark or light value.
 */
package com.telriRen.gov.np.ui.screens

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import com.telriRen.gov.np.ui.theme.Tokens

// People screens palette. Wrapped in getters so each read goes
// through Tokens.isDark at the right time.
internal object PeoplePalette {
    /**
     * A plain val, unlike the colours, since the font is the same in both themes.
     */
    val serif = FontFamily.Serif
    /**
     * Because this is a getter, a theme change shows up on the next read, with no cached value.
     */
    val paper: Color get() = if (Tokens.isDark) Color(0xFF121211) else Color(0xFFFBF9F4)
    val ink:   Color get() = if (Tokens.isDark) Color(0xFFEDEAE2) else Color(0xFF1A1A1A)
    val green: Color get() = if (Tokens.isDark) Color(0xFF2F9464) else Color(0xFF0E5F3D)
    val greenTint: Color get() = if (Tokens.isDark) Color(0xFF1C3328) else Color(0xFFE7F0EB)
    val muted: Color get() = if (Tokens.isDark) Color(0xFFB5B1A7) else Color(0xFF55534E)
    val faint: Color get() = if (Tokens.isDark) Color(0xFF8A867D) else Color(0xFF8C8980)
    val line:  Color get() = if (Tokens.isDark) Color(0x1FFFFFFF) else Color(0x1F1A1A1A)
    val danger: Color get() = if (Tokens.isDark) Color(0xFFF0607A) else Color(0xFFB0102F)
}
