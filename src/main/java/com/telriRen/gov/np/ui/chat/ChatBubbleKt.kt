package com.telriRen.gov.np.ui.chat

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.DoneAll
import androidx.compose.material.icons.filled.ErrorOutline
import androidx.compose.material.icons.filled.LockOpen
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telriRen.gov.np.core.l10n
import kotlin.math.cos
import kotlin.math.sin
import kotlin.random.Random

/** Meta row: [edited] [older-format lock] time + tick (outgoing only). */
@Composable
fun MetaRow(m: ChatMsg, tint: Color, readTint: Color) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // A deleted message never shows "edited", even when its edited flag is set.
        if (m.edited && !m.deleted) {
            Text(
                l10n("edited "),
                color = tint,
                fontSize = 11.sp,
            )
        }
        if (m.olderFormat) {
            Icon(
                Icons.Filled.LockOpen,
                l10n("Older format"),
                modifier = Modifier.size(10.dp),
                tint = tint,
            )
            Spacer(Modifier.width(3.dp))
        }
        Text(
            timeLabel(m.ts),
            color = tint,
            fontSize = 11.sp,
        )
        // Incoming messages show only the time, with no delivery status.
        if (!m.incoming) {
            Spacer(Modifier.width(3.dp))
            TickIcon(m.status, tint, readTint)
        }
    }
}

/** Delivery-status glyph for sent messages: clock → ✓ → ✓✓ (read tint). */
@Composable
fun TickIcon(s: MsgStatus, tint: Color, readTint: Color) {
    val (vec, desc) = when (s) {
        MsgStatus.Sending, MsgStatus.Queued -> Icons.Filled.Schedule to "Sending"
        MsgStatus.Sent -> Icons.Filled.Check to "Sent"
        MsgStatus.Delivered -> Icons.Filled.DoneAll to "Delivered"
        MsgStatus.Read -> Icons.Filled.DoneAll to "Read"
        MsgStatus.Failed -> Icons.Filled.ErrorOutline to "Not sent"
        // None draws no glyph at all.
        MsgStatus.None -> return
    }
    val iconTint = when (s) {
        MsgStatus.Read -> readTint
        // Failed uses a fixed colour that ignores both passed tints.
        MsgStatus.Failed -> Color(0xFFFF8A9A)
        else -> tint
    }
    // Sending and Queued share the clock glyph, drawn at 12dp against 15dp for the ticks.
    Icon(
        vec,
        desc,
        modifier = Modifier.size(if (s == MsgStatus.Sending || s == MsgStatus.Queued) 12.dp else 15.dp),
        tint = iconTint,
    )
}

// ─────────────────────────────────────────────────────────────
// Ink-veil animator
// ─────────────────────────────────────────────────────────────

/**
 * Lightweight particle veil over the bubble: 140 randomly placed dots
 * pulse in size and alpha and sway sideways as `phase` loops 0→1.
 */
@Composable
private fun InkVeil(modifier: Modifier, color: Color) {
    val infinite = rememberInfiniteTransition(label = "ink")
    val phase by infinite.animateFloat(
        0f, 1f,
        animationSpec = infiniteRepeatable(
            animation = tween(1600, easing = LinearEasing),
            repeatMode = RepeatMode.Restart,
        ),
        label = "inkPhase",
    )
    // Precomputed seeds. Stored once so Canvas can use the same values
    // every frame.
    val seeds = remember {
        // remember keeps the same 140 positions and offsets across recompositions. A new
        // composition of InkVeil draws a fresh random set.
        List(140) {
            Triple(Random.nextFloat(), Random.nextFloat(), Random.nextFloat())
        }
    }
    Canvas(modifier) {
        // t is (phase plus the dot's third seed) times about 2π, so each phase loop is one full
        // sine cycle. The Restart jump from 1 to 0 lands on the same value, and the per-dot offset
        // keeps dots out of step.
        seeds.forEach { (rx, ry, alphaBase) ->
            val t = (phase + alphaBase) * 6.283f
            // bob spans 0..1, so alpha runs 0.25..0.85 and radius runs density*1.1..density*2.1
            // px, about 1.1dp to 2.1dp.
            val bob = (sin(t) + 1f) / 2f   // 0..1
            // The sway is ±3 px rather than dp, so it does not scale with screen density.
            val drift = cos(t) * 3f
            drawCircle(
                color = color.copy(alpha = 0.6f * bob + 0.25f),
                radius = bob * density + density * 1.1f,
                center = Offset(rx * size.width + drift, ry * size.height),
            )
        }
    }
}
