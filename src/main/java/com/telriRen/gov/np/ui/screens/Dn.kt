package com.telriRen.gov.np.ui.screens

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily

import com.telriRen.gov.np.ui.theme.Tokens

/** Palette for the DigiNumber screens; most colours follow `Tokens` for light/dark. */
internal object Dn {
    /**
     * These are getters, so each read re-checks Tokens.isDark and follows theme switches.
     */
    val paper get() = Color(if (Tokens.isDark) 0xFF121211 else 0xFFFBF9F4)
    val ink get() = Color(if (Tokens.isDark) 0xFFEDEAE2 else 0xFF1A1A1A)
    val green get() = Color(if (Tokens.isDark) 0xFF2F9464 else 0xFF0E5F3D)
    val greenTint get() = Color(if (Tokens.isDark) 0xFF1C3328 else 0xFFE7F0EB)
    val muted get() = Color(if (Tokens.isDark) 0xFFB5B1A7 else 0xFF55534E)
    val faint get() = Color(if (Tokens.isDark) 0xFF8A867D else 0xFF8C8980)
    /**
     * Alpha 0x1F is 31/255, about 12%, giving a faint divider in either theme.
     */
    val line get() = Color(if (Tokens.isDark) 0x1FFFFFFF else 0x1F1A1A1A)
    val danger get() = Color(if (Tokens.isDark) 0xFFF0607A else 0xFFB0102F)
    // Same in both themes.
    val gold = Color(0xFFC9A54B)
    val serif = FontFamily.Serif
    /**
     * A fixed dark gradient that ignores the theme.
     */
    val cardBrush = Brush.linearGradient(
        listOf(Color(0xFF0A1712), Color(0xFF10291F), Color(0xFF173B2D), Color(0xFF0C1C15))
    )
}
