/*
 * Renders a theme reference as a ThemeDot at a fixed 44dp size.
 */
package com.telriRen.gov.np.ui.chat

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import com.telriRen.gov.np.core.ChatSafety

@Composable
internal fun ThemeDotItem(t: ChatSafety.ThemeRef) = ThemeDot(t, 44.dp)
