package com.telriRen.gov.np.ui.chat

import androidx.compose.runtime.Composable
import com.telriRen.gov.np.core.ChatSafety

/**
 * The picture slot of a built-in theme's swatch: the theme's dot at list-item size.
 */
internal fun themeSwatchLabel(ref: ChatSafety.ThemeRef): @Composable () -> Unit = { ThemeDotItem(ref) }
