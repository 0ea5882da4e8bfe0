package com.telriRen.gov.np.ui.screens.jhalak

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.GenericFontFamily
import com.telriRen.gov.np.ui.theme.Tokens

/**
 * Jhalak palette — the chrome colours follow the app's light/dark theme
 * (Tokens.isDark); the accent and the dark media-stage colours are constant.
 */
object Jx {
    // Theme-aware chrome.
    val paper: Color get() = Color(if (Tokens.isDark) 0xFF121211 else 0xFFFBF9F4)
    /**
     * These are getters, not stored values, so each read follows the current Tokens.isDark.
     */
    val ink: Color get() = Color(if (Tokens.isDark) 0xFFEDEAE2 else 0xFF1A1A1A)
    val ink2: Color get() = Color(if (Tokens.isDark) 0xFFB5B1A7 else 0xFF55534E)
    val ink3: Color get() = Color(if (Tokens.isDark) 0xFF8A867D else 0xFF8C8980)
    val green: Color get() = Color(if (Tokens.isDark) 0xFF2F9464 else 0xFF0E5F3D)
    /**
     * Plain vals are fixed once and stay the same in both themes.
     */
    val accent = Color(0xFF3FBF7F)
    val greenTint: Color get() = Color(if (Tokens.isDark) 0xFF1C3328 else 0xFFE7F0EB)
    /**
     * The first byte is alpha: about 12% white on dark and 10% near-black on light.
     */
    val line: Color get() = Color(if (Tokens.isDark) 0x1FFFFFFF else 0x1A1A1A1A)   // hairline seam
    val card: Color get() = if (Tokens.isDark) Color(0xFF1E1D1A) else Color.White

    // The media stage is dark in every theme.
    val dark = Color(0xFF0B0B0C)
    val darkCard = Color(0xFF1A1A1C)
    val darkLine = Color(0x33FFFFFF)
    val onDark = Color(0xFFF5F5F2)
    /**
     * onDark at alpha 0xB3, about 70%.
     */
    val onDark2 = Color(0xB3F5F5F2)
    val live = Color(0xFFD7263D)
    /**
     * Unlike the stage colours around it, seen follows the theme.
     */
    val seen: Color get() = Color(if (Tokens.isDark) 0xFF4A4843 else 0xFFC9C6BE)
    val serif: GenericFontFamily = FontFamily.Serif
    /**
     * A stored val, so the ring colours never change with the theme.
     */
    val storyRing: Brush = Brush.sweepGradient(                  // full 360° sweep
        listOf(
            Color(0xFF0E5F3D), Color(0xFF3FA06E), Color(0xFFC9A227),
            Color(0xFF0E5F3D),  // seam closes
        ),
    )
}
