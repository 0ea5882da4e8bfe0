/*
 * Draws a full-size morning scene on a Canvas: a warm vertical-gradient sky, a glowing sun that
 * rises once from below the bottom edge, and two white wavy lines that drift sideways. A one-shot
 * Animatable drives the rise, and an infinite reversing transition drives the drift. Both values
 * are read inside the draw block, so the positions are recomputed on each redraw. When
 * shouldAnimate() is false, the sun starts at its final height and no rise runs.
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
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import kotlin.math.PI
import kotlin.math.min
import kotlin.math.sin

@Composable
fun GoodMorningEffect() {
    val animate = shouldAnimate()
    val rise = remember { Animatable(if (animate) 0f else 1f) }
    LaunchedEffect(animate) {
        if (animate) rise.animateTo(1f, tween(1600))
    }
    val wisp by rememberInfiniteTransition("gmWisp").animateFloat(
        0f, 1f, infiniteRepeatable(tween(9_000), RepeatMode.Reverse), "gmWispPhase",
    )

    Canvas(Modifier.fillMaxSize()) {
        val w = size.width
        val h = size.height
        // Warm sky
        drawRect(
            brush = Brush.verticalGradient(
                0f to Color(0xFFFDE2B1),
                0.55f to Color(0xFFFBB05B),
                1f to Color(0xFFD24A26),
            ),
            size = size,
        )

        val rSun = min(w, h) * 0.18f
        val riseFrom = h + rSun              // below bottom edge
        val riseTo = h * 0.33f               // horizon, upper-middle
        // Linear interpolation between the two heights: with w=600 and h=1000, rSun is 108, so cy
        // moves from 1108 at rise 0 to 330 at rise 1.
        val cy = riseFrom + (riseTo - riseFrom) * rise.value
        val cx = w * 0.5f
        // Glow + disc.
        drawCircle(
            brush = Brush.radialGradient(
                0f to Color(0xFFFFFADD).copy(alpha = 0.75f),
                0.6f to Color(0xFFFFD47A).copy(alpha = 0.30f),
                1f to Color(0xFFFFAF3C).copy(alpha = 0f),
            ),
            radius = rSun * 3.2f, center = Offset(cx, cy),
        )
        drawCircle(Color(0xFFFFF5C0), radius = rSun, center = Offset(cx, cy))
        drawCircle(
            Color(0xFFFFD370), radius = rSun, center = Offset(cx, cy),
            style = Stroke(1.5f),
        )

        // Gentle wisps.
        val wispColor = Color.White.copy(alpha = 0.5f)
        drawWisp(wispColor, h * 0.65f, wisp, w, (h * 0.025f).coerceAtLeast(2f))
        // Passing 1f - wisp makes the lower line drift opposite to the upper one.
        drawWisp(Color.White.copy(alpha = 0.4f), h * 0.78f, 1f - wisp, w, (h * 0.025f).coerceAtLeast(2f))
    }
}

private fun DrawScope.drawWisp(color: Color, baseY: Float, phase: Float, w: Float, strokeW: Float) {
    // Phase 0 shifts the line by -0.125w, phase 0.5 leaves it centred, and phase 1 shifts it by
    // +0.125w.
    val offset = (phase - 0.5f) * w * 0.25f
    val path = Path()
    val segments = 12
    for (i in 0..segments) {
        val t = i / segments.toFloat()
        // Before the offset, the 13 points span x from -0.1w to 1.1w.
        val x = -w * 0.1f + w * 1.2f * t + offset
        // One full sine period runs across the line, with an amplitude of 0.8 stroke widths.
        val y = baseY + sin(t * PI.toFloat() * 2f) * (0.8f * strokeW)
        if (i == 0) path.moveTo(x, y) else path.lineTo(x, y)
    }
    drawPath(path, color, style = Stroke(strokeW))
}
