package com.telriRen.gov.np.ui.chat

import androidx.compose.runtime.Immutable
import androidx.compose.ui.graphics.Color

/**
 * The chat palette (ChatLight / ChatDark build it positionally, in this order). onAccent, the
 * glyph colour on accent fills, has no slot in either palette and stays white.
 */
@Immutable
data class ChatColors(
    val dark: Boolean,
    val bg: Color,
    val surface: Color,
    val elevated: Color,
    val ink: Color,
    val muted: Color,
    val faint: Color,
    val rule: Color,
    val accent: Color,
    val accentSoft: Color,
    val inBubble: Color,
    val inText: Color,
    val inBorder: Color,
    val outBubble: Color,
    val outText: Color,
    val outMeta: Color,
    val inMeta: Color,
    val readTick: Color,
    val danger: Color,
    val amber: Color,
    val outQuoteBg: Color,
    val highlight: Color,
    val inQuoteBg: Color,
    val inQuoteBar: Color,
    val inQuoteName: Color,
    val inQuoteText: Color,
    val outBubble2: Color,
    val outQuoteBar: Color,
    val outQuoteName: Color,
    val outQuoteText: Color,
    val linkIn: Color,
    val linkOut: Color,
    val onAccent: Color = Color.White,
)
