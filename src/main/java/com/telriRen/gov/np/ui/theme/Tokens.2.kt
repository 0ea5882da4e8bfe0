package com.telriRen.gov.np.ui.theme

import android.app.Activity

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.core.view.WindowCompat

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
