package com.telriRen.gov.np.ui.chat

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.dp
import kotlin.math.PI
import kotlin.math.sin

private val TailWidth = 7.dp

// ── Typing indicator ────────────────────────────────────────────────────────

/** Incoming-style bubble with three dots that rise one after another. */
@Composable
fun TypingBubble() {
    val c = LocalChatColors.current
    val t = rememberInfiniteTransition(label = "typing")
    // Over one 1100 ms cycle, each dot starts about 198 ms after the previous one (0.18 of the
    // cycle) and stays raised for 440 ms.
    val phase by t.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(
            animation = tween(1100, easing = LinearEasing),
        ),
        label = "typingPhase",
    )
    // phase is read during composition, so this recomposes every frame, and remember keeps one
    // shape instance across those frames.
    val shape = remember { BubbleShape(true, true, false, false) }

    Box(
        Modifier
            .fillMaxWidth()
            .padding(start = 8.dp, top = 6.dp, bottom = 4.dp),
    ) {
        Row(
            Modifier
                .clip(shape)
                .background(c.inBubble)
                .then(
                    if (!c.dark) Modifier.border(0.6.dp, c.inBorder, shape)
                    else Modifier,
                )
                .padding(start = TailWidth + 14.dp, top = 12.dp, end = 14.dp, bottom = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(5.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            for (i in 0 until 3) {
                // Each dot lags the previous one; it only lifts during the first 40% of its cycle.
                val local = ((phase - i * 0.18f) % 1f + 1f) % 1f
                // Kotlin's % keeps the sign of the dividend, so the extra +1f and % 1f keep local
                // in [0, 1). For example, phase 0.1 on dot 1 gives -0.08, which wraps to 0.92
                // (resting). The half sine peaks at 1 when local is 0.2.
                val lift = if (local < 0.4f) sin(local / 0.4f * PI).toFloat() else 0f
                // A full lift moves the dot 5.dp up and raises alpha from 0.55 to 1.0.
                Box(
                    Modifier
                        .size(7.dp)
                        .graphicsLayer { translationY = -lift * 5f * density }
                        .clip(CircleShape)
                        .background(c.faint.copy(alpha = lift * 0.45f + 0.55f)),
                )
            }
        }
    }
}
