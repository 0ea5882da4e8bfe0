/*
 * Defines a light and a dark chat palette, picks one from the app's dark-mode setting, and exposes
 * a composition local that falls back to the light one. withTheme then lays a thread theme's
 * tokens over a chosen palette, so the base palette should be picked first and the thread theme
 * applied to it.
 */
package com.telriRen.gov.np.ui.chat

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import com.telriRen.gov.np.ui.theme.appIsDark

/**
 * Arguments are positional, so their order must match the ChatColors constructor exactly, or
 * colors silently swap roles.
 */
val ChatLight: ChatColors = ChatColors(
    false,
    Color(0xFFFBF9F4),
    Color(0xFFFFFFFF),
    Color(0xFFFFFFFF),
    Color(0xFF1A1A1A),
    Color(0xFF55534E),
    Color(0xFF8C8980),
    Color(0x1F1A1A1A),
    Color(0xFF0E5F3D),
    Color(0xFFE7F0EB),
    Color(0xFFFFFFFF),
    Color(0xFF1A1A1A),
    Color(0x171A1A1A),
    Color(0xFF0E5F3D),
    Color(0xFFFBF9F4),
    Color(0xCCE3F1E9),
    Color(0xFF8C8980),
    Color(0xFF8FE3B8),
    Color(0xFFB0102F),
    Color(0xFF8A5A00),
    Color(0x731A1A1A),
    Color(0x330E5F3D),
    Color(0xFFF1F5F2),
    Color(0xFF0E5F3D),
    Color(0xFF0E5F3D),
    Color(0xFF3D3B37),
    Color(0xFF0A4A2F),
    Color(0xFF9EE0BD),
    Color(0xFFBDEBD2),
    Color(0xFFE9F3EC),
    Color(0xFF0E5F3D),
    Color(0xFFFFFFFF),
)

/**
 * Uses the same slot order as ChatLight; keep both lists aligned when adding a color.
 */
val ChatDark: ChatColors = ChatColors(
    true,
    Color(0xFF111412),
    Color(0xFF1B1F1C),
    Color(0xFF242925),
    Color(0xFFEDEBE5),
    Color(0xFFB1AEA6),
    Color(0xFF85827A),
    Color(0x24FFFFFF),
    Color(0xFF3FB57E),
    Color(0xFF17301F),
    Color(0xFF222724),
    Color(0xFFEDEBE5),
    Color(0x14FFFFFF),
    Color(0xFF0E5F3D),
    Color(0xFFF6F4EE),
    Color(0xB3E3F1E9),
    Color(0xFF8E8B83),
    Color(0xFF8FE3B8),
    Color(0xFFFF6B7F),
    Color(0xFFE8B45A),
    Color(0x99000000),
    Color(0x403FB57E),
    Color(0xFF2B312D),
    Color(0xFF3FB57E),
    Color(0xFF6FD1A0),
    Color(0xFFD2D0C9),
    Color(0xFF0A4A2F),
    Color(0xFF9EE0BD),
    Color(0xFFBDEBD2),
    Color(0xFFE9F3EC),
    Color(0xFF6FD1A0),
    Color(0xFFFFFFFF),
)

/**
 * A static local recomposes the whole provided subtree when its value changes.
 */
val LocalChatColors: ProvidableCompositionLocal<ChatColors> = staticCompositionLocalOf { ChatLight }

@Composable
fun rememberChatColors(): ChatColors =
    if (appIsDark()) ChatDark else ChatLight

/** This palette under a thread's chosen [theme] (its light or dark tokens, as this palette is). */
fun ChatColors.withTheme(theme: com.telriRen.gov.np.core.ChatSafety.ThemeRef): ChatColors {
    // Follows the palette's own dark flag, not the system setting.
    val t = if (dark) theme.dark else theme.light
    // The outgoing bubble pair takes the first and last outBg entries, so one entry gives a flat
    // color and an empty list throws NoSuchElementException; unlisted fields keep the base
    // palette's values.
    return copy(
        bg = t.bg, outBubble = t.outBg.first(), outBubble2 = t.outBg.last(), outText = t.outText,
        inBubble = t.inBg, inText = t.inText, accent = t.accent, inMeta = t.meta,
    )
}
