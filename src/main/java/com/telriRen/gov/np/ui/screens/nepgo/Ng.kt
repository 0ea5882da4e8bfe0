/*
 * Supplies the shapes, serif family, colours and body text style for the nepgo screens. Every
 * colour is a getter that reads Tokens.isDark on each access, so it follows the current theme. In
 * light mode several colours come from Tokens, while others use fixed ARGB literals in both modes.
 */
package com.telriRen.gov.np.ui.screens.nepgo

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.GenericFontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telriRen.gov.np.ui.theme.Tokens

/** Design tokens drawn from the app theme so they track light/dark. */
object Ng {
    val shape = RoundedCornerShape(6.dp)
    val shapeSm = RoundedCornerShape(4.dp)
    val serif: GenericFontFamily = FontFamily.Serif

    /**
     * A custom getter with no backing field means a value captured once, outside a recomposition,
     * stays in the old theme until it is read again.
     */
    val paper get() = if (Tokens.isDark) Color(0xFF121211) else Tokens.paper
    val ink get() = if (Tokens.isDark) Color(0xFFEDEAE2) else Tokens.ink
    val green get() = if (Tokens.isDark) Color(0xFF2F9464) else Tokens.primary
    val greenTint get() = if (Tokens.isDark) Color(0xFF1C3328) else Tokens.primaryTint
    val card get() = if (Tokens.isDark) Color(0xFF1E1D1A) else Color.White
    /**
     * The top byte is alpha: 0x1F is 31/255 (about 12%) white on dark, and 0x1A is 26/255 (about
     * 10%) near-black on light.
     */
    val line get() = Color(if (Tokens.isDark) 0x1FFFFFFF else 0x1A1A1A1A)
    /**
     * Alpha 0x33 is 51/255 (about 20%), so this is the heavier version of line.
     */
    val lineStrong get() = Color(if (Tokens.isDark) 0x33FFFFFF else 0x331A1A1A)
    val muted get() = if (Tokens.isDark) Color(0xFFB5B1A7) else Tokens.text2
    val faint get() = if (Tokens.isDark) Color(0xFF8A867D) else Tokens.text3
    val amber get() = Color(if (Tokens.isDark) 0xFFE8B45A else 0xFFB8730C)
    val amberTint get() = Color(if (Tokens.isDark) 0xFF3A2E17 else 0xFFFBF0DD)
    val red get() = if (Tokens.isDark) Color(0xFFF0607A) else Tokens.danger
    val redTint get() = Color(if (Tokens.isDark) 0xFF3A1B21 else 0xFFFBE8EC)
    /** Secondary ink: body text on light surfaces. */
    val ink2 get() = if (Tokens.isDark) Color(0xFFD6D2C8) else Color(0xFF3A3935)
    /** The body text style (dialog text and small labels). */
    val body get() = TextStyle(fontSize = 14.sp, lineHeight = 20.sp)
}
