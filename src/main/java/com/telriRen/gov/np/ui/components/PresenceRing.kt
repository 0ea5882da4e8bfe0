/*
 * Draws a circular ring around caller-supplied content. The ring's color comes from the presence
 * state, and its scale pulses only when the state is Online. A color is picked from the state, and
 * an infinite transition cycles a scale value between 1 and 1.04. The Box then applies size,
 * scale, border and finally padding of ringWidth, which sets the content inside the ring.
 */
package com.telriRen.gov.np.ui.components

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

@Composable
fun PresenceRing(
    state: PresenceState,
    dotSize: Dp = 38.dp,
    ringWidth: Dp = 2.dp,
    content: @Composable () -> Unit
) {
    // Unknown maps to a transparent ring, so the ring still takes up space and insets the content
    // but draws nothing visible.
    val color = when (state) {
        PresenceState.Online -> Color(0xFF5DCAA5)
        PresenceState.Away -> Color(0xFFF1B533)
        PresenceState.Offline -> Color(0xFF7A7770).copy(alpha = 0.5f)
        PresenceState.Sovereign -> Color(0xFF8B0000)
        PresenceState.Unknown -> Color.Transparent
    }

    // The transition runs in every state. Its value is used only when the state is Online, so
    // other states stay at scale 1.
    val infiniteTransition = rememberInfiniteTransition(label = "presencePulse")
    val scale by infiniteTransition.animateFloat(
        initialValue = 1f,
        targetValue = 1.04f,
        animationSpec = infiniteRepeatable(
            animation = tween(2000),
            repeatMode = RepeatMode.Reverse
        ),
        label = "pulse"
    )

    // Scale comes before border and padding, so the pulse enlarges the ring and the content
    // together. Offline draws a 1.dp border but keeps the full ringWidth padding.
    Box(
        modifier = Modifier
            .size(dotSize)
            .scale(if (state == PresenceState.Online) scale else 1f)
            .border(
                width = if (state == PresenceState.Offline) 1.dp else ringWidth,
                color = color,
                shape = CircleShape
            )
            .padding(ringWidth),
        contentAlignment = Alignment.TopStart
    ) {
        content()
    }
}
