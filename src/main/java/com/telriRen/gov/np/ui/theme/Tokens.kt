package com.telriRen.gov.np.ui.theme

import android.app.Activity
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.view.WindowCompat

/**
 * Each getter builds its Color on every read from isDark instead of holding a fixed instance.
 */
object Tokens {
    /**
     * This is Compose state, and every getter below reads it. Composables that use these tokens
     * recompose when it changes.
     */
    var isDark by mutableStateOf(false)

    // ── COLOR PRIMITIVES ──
    val primary
        get() = Color(if (isDark) 0xFF2F9464 else 0xFF0E5F3D)
    val ink
        get() = Color(if (isDark) 0xFFEDEAE2 else 0xFF1A1A1A)
    /**
     * Same values as bgScreen and bgPage.
     */
    val paper
        get() = Color(if (isDark) 0xFF121211 else 0xFFFBF9F4)
    val primaryHover
        get() = Color(if (isDark) 0xFF26935F else 0xFF0B4D31)
    val primaryPress
        get() = Color(if (isDark) 0xFF176B44 else 0xFF083B26)
    val primaryTint
        get() = Color(if (isDark) 0xFF1C3328 else 0xFFE7F0EB)

    val accent
        get() = Color(if (isDark) 0xFFF04A68 else 0xFFDC143C)
    val accentHover
        get() = Color(if (isDark) 0xFFE0304F else 0xFFB0102F)
    val accentTint
        get() = Color(if (isDark) 0xFF3A1A22 else 0xFFFCE7EB)

    val info
        get() = Color(if (isDark) 0xFF5AA9F0 else 0xFF1E73BE)
    val success
        get() = Color(if (isDark) 0xFF4CC38A else 0xFF1B7A47)
    val warning
        get() = Color(if (isDark) 0xFFE0A33A else 0xFFB8730C)
    val danger
        get() = Color(if (isDark) 0xFFF0607A else 0xFFB0102F)
    // Same green pair as success.
    val verified
        get() = Color(if (isDark) 0xFF4CC38A else 0xFF1B7A47)
    val aiBg
        get() = Color(if (isDark) 0xFF2A2650 else 0xFFEEEAFB)
    val aiText
        get() = Color(if (isDark) 0xFFA5A0FF else 0xFF4F46E5)

    // ── APP BACKGROUND / SURFACES ──
    val bgScreen
        get() = Color(if (isDark) 0xFF121211 else 0xFFFBF9F4)
    val bgPage
        get() = Color(if (isDark) 0xFF121211 else 0xFFFBF9F4)
    val bgSurface
        get() = if (isDark) Color(0xFF1C1C1A) else Color.White
    /**
     * The light value is translucent white. 0xB8 alpha is 184/255, about 72% opaque, so the page
     * colour shows through.
     */
    val bgTile
        get() = Color(if (isDark) 0xFF262623 else 0xB8FFFFFF)
    val bgFrosted
        get() = Color(if (isDark) 0xE61C1C1A else 0xC7FFFFFF)
    val bgElevated
        get() = Color(if (isDark) 0xF2232320 else 0xEBFFFFFF)

    // ── TEXT ──
    val text
        get() = Color(if (isDark) 0xFFECE9E1 else 0xFF1A1A1A)
    val text2
        get() = Color(if (isDark) 0xFFB5B1A7 else 0xFF55534E)
    val text3
        get() = Color(if (isDark) 0xFF8A867D else 0xFF8C8980)
    val textDisabled
        get() = Color(if (isDark) 0xFF4A4A46 else 0xFFCBD5E1)
    // Same in both modes.
    val textInverse = Color.White

    // ── BORDERS ──
    val border
        get() = Color(if (isDark) 0x1FFFFFFF else 0x140F172A)
    /**
     * Borders step up in alpha. Light uses 0x14, 0x1F and 0x2E (about 8%, 12% and 18%), and dark
     * uses 0x1F, 0x29 and 0x3D.
     */
    val border2
        get() = Color(if (isDark) 0x29FFFFFF else 0x1F0F172A)
    val borderStrong
        get() = Color(if (isDark) 0x3DFFFFFF else 0x2E0F172A)

    // Shared semantic accents intentionally identical in both modes.
    val emblemGold = Color(0xFFC9A227)

    // ── TYPE SCALE (sp) ──
    val tDisplay = 32.sp // big stat numbers, hero H1
    val tH1 = 22.sp // screen titles
    val tH2 = 17.sp // section titles
    val tTitle = 16.sp // row titles, winners
    val tBody = 15.sp // body copy
    val tBubble = 14.sp // chat bubble
    val tSub = 13.sp // secondary line
    val tCaption = 13.sp // sources (AI)
    val tMicro = 11.sp // eyebrows, meta (uppercase tracked)
    val tMono = 12.sp // ref / location codes

    // ── RADIUS (dp) ──
    val r1 = RoundedCornerShape(8.dp)
    val r2 = RoundedCornerShape(12.dp)
    val r3 = RoundedCornerShape(16.dp)
    val r4 = RoundedCornerShape(22.dp)

    // Semantic aliases over the radius scale; these only name the *role*.
    val rTile = r2 // home feature tiles, search bar
    val rCard = r3 // standard content cards/banners
    /**
     * 14.dp falls between r2 and r3 and is not one of the r1–r4 steps.
     */
    val rBtn = RoundedCornerShape(14.dp) // buttons, main CTA
    /**
     * Any shape under 1998.dp tall gets fully round ends.
     */
    val rPill = RoundedCornerShape(999.dp) // chips, badges, pill CTAs
}

/**
 * DigiNPL — light Material 3 color scheme, sourced from the design tokens.
 */
private val DigiNPLColors: ColorScheme = lightColorScheme(
    primary             = Tokens.primary,
    onPrimary           = Tokens.textInverse,

    secondary           = Tokens.accent,
    onSecondary         = Tokens.textInverse,

    background          = Tokens.bgScreen,
    onBackground        = Tokens.text,
    surface             = Tokens.bgSurface,
    onSurface           = Tokens.text,
    surfaceVariant      = Tokens.bgTile,
    onSurfaceVariant    = Tokens.text2,

    error               = Tokens.danger,
    onError             = Tokens.textInverse,

    outline             = Tokens.border,
    outlineVariant      = Tokens.border2,
)

/**
 * True when the app renders in dark mode: "light" and "dark" preferences force the mode,
 * anything else follows the system.
 * Composables that build their own colour logic (category swatches, etc.) read this.
 */
@Composable
fun appIsDark(): Boolean = when (ThemeMode.pref) {
    "light" -> false
    "dark" -> true
    else -> isSystemInDarkTheme()
}

/**
 * Applies the saved or system light/dark choice to both the Material colour scheme and the
 * window's system bars.
 */
@Composable
fun DigiNPLTheme(content: @Composable () -> Unit) {
    val context = LocalContext.current
    // Must run before appIsDark(), which reads ThemeMode.pref.
    ThemeMode.load(context)
    val dark = appIsDark()

    // Mirror the live flag into the token object so the color functions track it; status/nav bars follow too.
    if (Tokens.isDark != dark) {
        Tokens.isDark = dark
    }

    val view = LocalView.current
    // SideEffect runs only after a composition commits, so the bar appearance never changes for a
    // frame that was discarded.
    SideEffect {
        // If the view's context is not an Activity, there is no window to reach and the bars keep
        // their current look.
        val window = (view.context as? Activity)?.window
        if (window != null) {
            val insets = WindowCompat.getInsetsController(window, view)
            // A "light" bar appearance means dark icons, so it is switched on only in light mode.
            insets.isAppearanceLightStatusBars = !dark
            insets.isAppearanceLightNavigationBars = !dark
        }
    }

    // Built after Tokens.isDark is set, so every token read here matches the current mode.
    val colors: ColorScheme = if (dark) {
        darkColorScheme(
            primary              = Tokens.primary,
            onPrimary            = Color.White,
            secondary            = Tokens.accent,
            onSecondary          = Color.White,
            background           = Tokens.bgScreen,
            onBackground         = Tokens.text,
            surface              = Tokens.bgSurface,
            onSurface            = Tokens.text,
            surfaceVariant       = Tokens.bgTile,
            onSurfaceVariant     = Tokens.text2,
            error                = Tokens.danger,
            onError              = Color.White,
            outline              = Tokens.borderStrong,
            outlineVariant       = Tokens.border,
            surfaceContainer        = Tokens.bgSurface,
            surfaceContainerHigh    = Tokens.bgTile,
          surfaceContainerLow     = Tokens.bgSurface,
      )
  } else {
      DigiNPLColors
    }

    MaterialTheme(
        colorScheme = colors,
        content     = content,
    )
}
