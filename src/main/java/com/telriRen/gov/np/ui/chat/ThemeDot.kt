package com.telriRen.gov.np.ui.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.unit.Dp
import com.telriRen.gov.np.core.ChatSafety

/**
 * A circle filled with the theme's outgoing bubble colour (a gradient when it has two), in the
 * light or dark set that the chat colours follow.
 */
@Composable
internal fun ThemeDot(t: ChatSafety.ThemeRef, size: Dp) {
    val out = (if (LocalChatColors.current.dark) t.dark else t.light).outBg
    Box(Modifier.size(size).clip(CircleShape).background(Brush.linearGradient(if (out.size > 1) out else out + out)))
}
