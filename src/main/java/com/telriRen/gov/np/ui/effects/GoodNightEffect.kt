/*
 * Paints a full-size night scene on one Canvas: a vertical gradient sky, a fixed list of stars
 * whose opacity pulses, and a crescent moon that slides down from above the top edge. A one-shot
 * Animatable drives the moon's descent and an infinite transition drives the twinkle. Both are
 * read inside the draw block, so the whole scene is redrawn as they change, and the
 * shouldAnimate() result picks between this motion and a still frame.
 */
package com.telriRen.gov.np.ui.effects

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import kotlin.math.abs
import kotlin.math.min

/** Starry night sky with a rising crescent moon and 7 twinkling stars. */
private val STARS = listOf(
    Star(0.16f, 0.18f, 0.9f, 0.00f), Star(0.30f, 0.40f, 1.1f, 0.18f),
    Star(0.44f, 0.15f, 0.8f, 0.35f), Star(0.10f, 0.57f, 0.7f, 0.52f),
    Star(0.90f, 0.67f, 1.0f, 0.70f), Star(0.55f, 0.33f, 0.6f, 0.10f),
    Star(0.23f, 0.75f, 0.9f, 0.85f),
)

@Composable
fun GoodNightEffect() {
    val animate = shouldAnimate()
    // Reduced motion: skip the 1.8s moon rise (snap to rest), keep stars static.
    val moonRise = remember { Animatable(if (animate) 0f else 1f) }
    // Keyed on animate, so a change of the flag cancels this coroutine; a rise cut short leaves
    // the moon wherever it had reached.
    LaunchedEffect(animate) {
        if (animate) moonRise.animateTo(1f, animationSpec = tween(1800))
    }
    val tw = rememberInfiniteTransition(label = "gnTwinkle")
    // Twinkle goes from 0 to 1 over 2.4 s and then back, so one full pulse takes 4.8 s.
    val twinkle by tw.animateFloat(0f, 1f, infiniteRepeatable(tween(2400), RepeatMode.Reverse), label = "gnTwinklePhase")

    Canvas(Modifier.fillMaxSize()) {
        val w = size.width; val h = size.height
        // Sky gradient
        drawRect(Brush.verticalGradient(0f to Color(0xFF0A0E2A), 0.55f to Color(0xFF1B2156), 1f to Color(0xFF2C1C5E)), size = Size(w, h))

        // Stars (phase staggers twinkle). Reduced motion → steady low opacity.
        for (s in STARS) {
            // The per-star offset, wrapped with % 1, keeps the stars out of step; twinkle 0.9 with
            // offset 0.18 gives phase 0.08.
            val phase = if (animate) (twinkle + s.phase) % 1f else 0.5f
            // Alpha peaks at 1.0 at phase 0 or 1 and bottoms at 0.35 at phase 0.5, so the still
            // frame uses the dimmest value; phase 0.08 gives 0.35 + 0.65 × 0.84 ≈ 0.90.
            val alpha = 0.35f + 0.65f * (abs(0.5f - phase) * 2f)
            // Star size scales with canvas height only: radius 1.0 on a 400 px tall canvas draws a
            // 10 px circle.
            drawCircle(Color(0xFFFFF8C8).copy(alpha = alpha), radius = s.radius * (h * 0.025f), center = Offset(s.xPct * w, s.yPct * h))
        }

        // Moon group (rises to ~28% from top; reduced motion → already at rest)
        val r = min(w, h) * 0.16f
        val cx = w * 0.78f
        // Interpolates the moon centre from −2r, where the disc is hidden above the top, to 28% of
        // the height; with w 500 and h 1000, r is 80, so cy runs from −160 to 280 and is 60 at the
        // halfway point.
        val cy = (-r * 2f) + ((h * 0.28f) - (-r * 2f)) * moonRise.value
        drawCircle(Brush.radialGradient(listOf(Color(0xFFFFFBE0).copy(alpha = 0.55f), Color(0xFFFFFBE0).copy(alpha = 0f))), radius = r * 2.4f, center = Offset(cx, cy))
        // The crescent comes from painting a smaller circle in the same colour as the sky's 0.55
        // stop over this disc, shifted up and left. The bite is therefore opaque paint and would
        // show if the sky colours changed.
        drawCircle(Color(0xFFFDF6C2), radius = r, center = Offset(cx, cy))
        // dark bite
        drawCircle(Color(0xFF1B2156), radius = r * 0.86f, center = Offset(cx - r * 0.42f, cy - r * 0.28f))
    }
}
