/*
 * Draws a full-width strip of balloons that rise from below the canvas to above it, each on its
 * own staggered cycle. One infinite transition supplies a shared phase. Each balloon adds its
 * delay to get its own progress, which sets its height and its edge fade, and drawBalloon paints
 * it around that centre. When shouldAnimate() is false, every balloon is drawn at progress 0.5,
 * mid-height and fully opaque.
 */
package com.telriRen.gov.np.ui.effects

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** Rising multicolored balloons; reduced motion keeps them parked mid-way. */
private val BALLOONS = listOf(
    Balloon(0.08f, Color(0xFFE3654F), 0.0f),
    Balloon(0.22f, Color(0xFFF0B04E), 0.4f),
    Balloon(0.38f, Color(0xFF62B46B), 0.2f),
    Balloon(0.54f, Color(0xFF5E8BE0), 0.6f),
    Balloon(0.70f, Color(0xFFB665D5), 0.1f),
    Balloon(0.86f, Color(0xFFE889A8), 0.5f),
)

@Composable
fun HappyBirthdayEffect(height: Dp = 96.dp) {
    val animate = shouldAnimate()
    val tw = rememberInfiniteTransition(label = "hbRise")
    // Restart jumps from 1 back to 0 every 4.2 s, so balloons only move upward; the jump is
    // invisible because alpha is 0 at both ends.
    val phase by tw.animateFloat(0f, 1f, infiniteRepeatable(tween(4200), RepeatMode.Restart), label = "hbRisePhase")
    Canvas(Modifier.fillMaxWidth().height(height)) {
        val w = size.width; val h = size.height
        // Balloon width is 18% of strip height with a 16 px floor; a strip 96 px tall gives bw
        // 17.28 and bh 25.92.
        val bw = (h * 0.18f).coerceAtLeast(16f); val bh = bw * 1.5f
        for (b in BALLOONS) {
            // Phase 0.7 with delay 0.6 wraps to p = 0.3.
            val p = if (animate) ((phase + b.delay) % 1f) else 0.5f
            val x = b.xPct * w
            // The centre runs from h + bh at p = 0 to −bh at p = 1. Since the drawn shape spans
            // from 0.39 bh above the centre to 0.79 bh below it, the balloon is fully off-canvas
            // at both ends.
            val y = (h + bh) + (-bh - (h + bh)) * p
            // Fade in over the first 10% of the rise and out over the last 10%
            val alpha = when { p < 0.1f -> p / 0.1f; p > 0.9f -> (1f - p) / 0.1f; else -> 1f }
            drawBalloon(x, y, bw, bh, b.color, alpha)
        }
    }
}

/**
 * Every part is placed as a fraction of bw and bh around (cx, cy). The body spans ±0.39 bh, the
 * knot hangs from the body's bottom to +0.47 bh, and the string curves on to +0.79 bh.
 */
private fun DrawScope.drawBalloon(
    cx: Float, cy: Float, bw: Float, bh: Float, color: Color, alpha: Float
) {
    // The clamp also bounds the highlight and string, which further scale alpha by 0.45 and 0.5.
    val a = alpha.coerceIn(0f, 1f)
    // body
    drawOval(color.copy(alpha = a), topLeft = Offset(cx - bw * 0.5f, cy - bh * 0.39f), size = Size(bw, bh * 0.78f))
    // highlight
    drawOval(Color.White.copy(alpha = 0.45f * a), topLeft = Offset(cx - bw * 0.25f, cy - bh * 0.26f), size = Size(bw * 0.22f, bh * 0.18f))
    // knot
    val knot = Path().apply {
        moveTo(cx - bw * 0.08f, cy + bh * 0.39f); lineTo(cx + bw * 0.08f, cy + bh * 0.39f); lineTo(cx, cy + bh * 0.47f); close()
    }
    drawPath(knot, color.copy(alpha = a))
    // string
    val string = Path().apply {
        moveTo(cx, cy + bh * 0.47f)
        // The control point lies left of the straight line, so the string bows to the left.
        quadraticTo(cx - bw * 0.08f, cy + bh * 0.63f, cx, cy + bh * 0.79f)
    }
    // Stroke width is 4% of bw with a 0.8 px floor; at the minimum bw of 16, the computed 0.64 is
    // raised to 0.8.
    drawPath(string, Color.White.copy(alpha = 0.5f * a), style = Stroke(width = (bw * 0.04f).coerceAtLeast(0.8f)))
}
