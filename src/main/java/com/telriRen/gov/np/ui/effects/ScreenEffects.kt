/*
 * Plays a fullscreen, time-limited particle animation for one of five screen effects on a Compose
 * Canvas. The composable seeds a random generator from the token's hash and builds a fixed
 * particle list once. It then drives a single linear 0-to-1 progress value with an Animatable.
 * Each frame, the Canvas passes that progress to a per-effect draw routine, which maps each
 * particle's seeded fields to a position, rotation and fade. Equal token hashes with the same
 * effect give the same particle set, and onDone runs after the animation completes.
 */
package com.telriRen.gov.np.ui.effects

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Paint
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.graphics.drawscope.withTransform
import com.telriRen.gov.np.ui.chat.drawBalloon
import com.telriRen.gov.np.ui.chat.drawDiyo
import com.telriRen.gov.np.ui.chat.drawHeart
import com.telriRen.gov.np.ui.chat.drawLaughFace
import com.telriRen.gov.np.ui.chat.drawPetal
import kotlin.math.PI
import kotlin.math.sin
import kotlin.random.Random

/**
 * Fullscreen particle layer that plays a screen effect. The particle set is
 * generated once per [token] so a burst is stable (no flicker). [scale] stretches
 * the burst duration; [onDone] fires when the burst finishes, or immediately when
 * [scale] is not positive.
 */
@Composable
fun ScreenEffectOverlay(
    effect: ScreenEffect,
    token: Any,
    scale: Float,
    onDone: () -> Unit
) {
    // A non-positive scale skips drawing entirely, but onDone still runs once per token, from an
    // effect rather than during composition.
    if (scale <= 0f) {
        LaunchedEffect(token) { onDone() }
        return
    }

    // Keyed on token, so a new token restarts progress at 0 and reseeds the generator, while
    // recompositions with the same token keep both.
    val progress = remember(token) { Animatable(0f) }
    val rng = remember(token) { Random(token.hashCode()) }

    val particles = remember(token) {
        val count = when (effect) {
            ScreenEffect.Confetti -> 110
            ScreenEffect.Festive -> 46
            ScreenEffect.Balloons -> 12
            ScreenEffect.Laugh -> 16
            ScreenEffect.Love -> 22
        }
        val out = ArrayList<Particle>(count)
        repeat(count) {
            // Ranges are size 0.6 to 1.4, delay 0 to 0.35, speed 0.75 to 1.25, and sway and spin
            // -1 to 1. Named arguments are evaluated in source order, so reordering them changes
            // every particle drawn for a given token.
            out.add(
                Particle(
                    x = rng.nextFloat(),
                    y = rng.nextFloat(),
                    size = rng.nextFloat() * 0.8f + 0.6f,
                    delay = rng.nextFloat() * 0.35f,
                    speed = rng.nextFloat() * 0.5f + 0.75f,
                    sway = rng.nextFloat() * 2f - 1f,
                    spin = rng.nextFloat() * 2f - 1f,
                    color = when (effect) {
                        ScreenEffect.Confetti -> confettiColors[rng.nextInt(confettiColors.size)]
                        ScreenEffect.Festive -> petalColors[rng.nextInt(petalColors.size)]
                        ScreenEffect.Balloons -> balloonColors[rng.nextInt(balloonColors.size)]
                        ScreenEffect.Love ->
                            if (rng.nextFloat() < 0.7f) Color(0xFFE8324B) else Color(0xFFFF7AA2)
                        else -> Color.White
                    },
                    phase = rng.nextFloat()
                )
            )
        }
        out
    }

    LaunchedEffect(token) {
        // As an example, Festive at scale 0.5 runs 2100 ms, while Confetti at scale 0.05 would be
        // 160 ms and is raised to 300. If the token changes or the overlay leaves composition, the
        // coroutine is cancelled inside animateTo and onDone is not reached.
        progress.animateTo(
            1f,
            tween(
                durationMillis = (durationOf(effect) * scale).toInt().coerceAtLeast(300),
                easing = LinearEasing
            )
        )
        onDone()
    }

    Canvas(modifier = Modifier.fillMaxSize()) {
        // Reading the animated value inside the draw lambda redraws the canvas on each animation
        // frame.
        val p = progress.value
        when (effect) {
            ScreenEffect.Confetti -> confetti(particles, p)
            ScreenEffect.Festive -> festive(particles, p)
            ScreenEffect.Balloons -> rising(particles, p, big = true) { pos, s, pt, _ ->
                drawBalloon(pos, s * 0.8f, pt.color)
            }
            ScreenEffect.Laugh -> rising(particles, p) { pos, s, pt, pr ->
                val tilt = sin((pr + pt.phase) * 2 * PI).toFloat() * 18f
                rotate(tilt, pos) {
                    // Moves the origin to the top-left of an s-by-s square centred on pos, because
                    // drawLaughFace takes only a size.
                    translate(pos.x - s / 2f, pos.y - s / 2f) {
                        drawLaughFace(s)
                    }
                }
            }
            // The heart pulses 12% either side of 0.9 of s, about three cycles over its life.
            ScreenEffect.Love -> rising(particles, p) { pos, s, _, pr ->
                drawHeart(pos, s * (0.9f + kotlin.math.sin(pr * 18f) * 0.12f), Color(0xFFE8324B))
            }
        }
    }
}

private val confettiColors = listOf(
    Color(0xFF0E5F3D), Color(0xFFE8324B), Color(0xFFF7B733), Color(0xFF5E8BE0),
    Color(0xFFB665D5), Color(0xFF3FB57E), Color(0xFFFF8A5B)
)
private val balloonColors = listOf(
    Color(0xFFE3654F), Color(0xFFF0B04E), Color(0xFF3FB57E), Color(0xFF5E8BE0),
    Color(0xFFB665D5), Color(0xFFE889A8)
)
private val petalColors = listOf(
    Color(0xFFFF9F1C), Color(0xFFFFB627), Color(0xFFF77F00), Color(0xFFFFD166)
)

/**
 * Base durations in milliseconds, before scale is applied.
 */
private fun durationOf(e: ScreenEffect): Int = when (e) {
    ScreenEffect.Confetti -> 3200
    ScreenEffect.Festive -> 4200
    ScreenEffect.Balloons -> 4400
    else -> 3400
}

/** Fade in over the first 8%, out over the last 15%. */
private fun fadeFor(p: Float): Float = when {
    // For example, p = 0.04 gives 0.5 and p = 0.925 gives 0.5.
    p < 0.08f -> p / 0.08f
    p > 0.85f -> ((1f - p) / 0.15f).coerceIn(0f, 1f)
    else -> 1f
}

/**
 * Shared rising-particle renderer for the pop-in effects (balloons, laugh,
 * love). [draw] renders one item at center [pos] with scale [size]; [parts]
 * supplies the per-particle seeded randomness.
 */
private inline fun DrawScope.rising(
    parts: List<Particle>,
    p: Float,
    big: Boolean = false,
    draw: DrawScope.(pos: Offset, size: Float, pt: Particle, p: Float) -> Unit
) {
    // On a 1080-pixel shorter side, base is about 140 px, or 216 px for balloons.
    val base = size.minDimension * (if (big) 0.20f else 0.13f)
    parts.forEach { pt ->
        val pr = ((p - pt.delay) / (1f - pt.delay) * maxOf(pt.speed, 1f)).coerceIn(0f, 1f)
        // Per-particle progress here is pr = (p - delay) / (1 - delay) * max(speed, 1). With delay
        // 0.2 and speed 1, p = 0.6 gives 0.5. Items are drawn only while pr is strictly between 0
        // and 1.
        if (pr <= 0f || pr >= 1f) return@forEach
        val s = pt.size * base
        // At pr 0 the centre sits s below the bottom edge; at pr 1 it is 2s above the top, so
        // items enter and leave off-screen.
        val cy = size.height + s - (size.height + s * 3f) * pr
        val drift = sin((pr * 3f + pt.phase) * 2 * PI).toFloat() * s * 0.6f * pt.sway
        val cx = pt.x * size.width + drift
        val alpha = fadeFor(pr)
        // The layer alpha fades the whole item at once. The bounds reach farther below the centre
        // than above it, and anything drawn outside them is not shown.
        drawContext.canvas.saveLayer(
            Rect(
                cx - s * 1.5f, cy - s * 1.5f, cx + s * 1.5f, cy + s * 2.5f
            ),
            Paint().apply { this.alpha = alpha }
        )
        draw(Offset(cx, cy), s, pt, pr)
        // Balances the saveLayer above; the early return happens before saveLayer, so every save
        // is restored.
        drawContext.canvas.restore()
    }
}

/** Confetti: bursts from three anchors (left, right, top) with a parabolic arc + fall + shapes. */
private fun DrawScope.confetti(parts: List<Particle>, p: Float) {
    val w = size.width
    val h = size.height
    parts.forEachIndexed { i, pt ->
        val t = ((p - pt.delay * 0.4f) / 0.9f).coerceIn(0f, 1f)
        if (t <= 0f) return@forEachIndexed
        // Index modulo 3 spreads particles evenly across the left, right and top anchors.
        val variant = i % 3
        val origin = when (variant) {
            0 -> Offset(0f, h * 0.25f)
            1 -> Offset(w, h * 0.25f)
            else -> Offset(w / 2f, -20f)
        }
        // Left particles move right by 0.3 to 1.0 of the amplitude, right ones mirror that, and
        // top ones spread both ways by sway.
        val horizDir = when (variant) {
            0 -> pt.x * 0.7f + 0.3f
            1 -> -(pt.x * 0.7f + 0.3f)
            else -> pt.sway * 0.6f
        }
        val amplitude = horizDir * w * 0.9f * pt.speed
        // Side particles get an upward launch of 0.35 to 0.75 of the height; top particles have
        // none and only fall.
        val rise = -h * (pt.y * 0.4f + 0.35f) * (if (variant == 2) 0f else 1f)
        val gravity = h * 1.9f
        val cx = origin.x + amplitude * t + sin((t * 6f + pt.phase) * 2 * PI).toFloat() * 14f
        // Left anchor with pt.y 0 at t = 0.5 gives 0.25h - 0.175h + 0.2375h, which is about 0.31h.
        val cy = origin.y + rise * t + (gravity * 0.5f) * t * t
        if (cy > h + 30f) return@forEachIndexed
        // Sizes are raw pixels from 11.2 to 16.8, not scaled by density.
        val pw = 7f + pt.size * 7f
        val ph = pw * 0.5f
        val angle = pt.spin * 720f * t
        withTransform({ rotate(angle, Offset(cx, cy)) }) {
            val a = fadeFor(t)
            // Every fourth index is a circle; since 4 and 3 differ, circles occur at all three
            // anchors.
            if (i % 4 == 0) {
                drawCircle(pt.color.copy(alpha = a), radius = pw * 0.45f, center = Offset(cx, cy))
            } else {
                drawRect(
                    pt.color.copy(alpha = a),
                    topLeft = Offset(cx - pw / 2f, cy - ph / 2f),
                    size = Size(pw, ph)
                )
            }
        }
    }
}

/** Festive Diyo: 5 lamps at the bottom, staggered flicker-on; rose-petal shower. */
private fun DrawScope.festive(parts: List<Particle>, p: Float) {
    val w = size.width
    val h = size.height
    val lamps = 5
    // Five lamps share six gaps, so on a 1080 px width each lamp is about 112 px.
    val lampSize = w / (lamps + 1) * 0.62f
    for (i in 0 until lamps) {
        // Lamp i starts at p = 0.06i and is fully on 0.15 later; the last lamp is full at p =
        // 0.39, then all fade with the global fade.
        val flicker = ((p - i * 0.06f) / 0.15f).coerceIn(0f, 1f) * fadeFor(p)
        if (flicker <= 0f) continue
        val bx = w * (i + 1) / (lamps + 1f)
        val yOffset = lampSize * 0.9f
        // Flame intensity stays within 0 to 1, and i offsets each lamp's flicker.
        val flame = ((sin((p * 40f + i) * 1.3f) + 1f) / 2f)
        drawContext.canvas.saveLayer(
            Rect(
                bx - lampSize * 1.5f, h - yOffset - lampSize * 1.5f,
                bx + lampSize * 1.8f, h - yOffset + lampSize
            ),
            Paint().apply { alpha = flicker }
        )
        drawDiyo(Offset(bx, h - yOffset), lampSize, flame)
        drawContext.canvas.restore()
    }
    // Petal shower falling from the top.
    parts.forEach { pt ->
        val pr = ((p - pt.delay) / (1f - pt.delay) * maxOf(pt.speed, 1f)).coerceIn(0f, 1f)
        if (pr <= 0f || pr >= 1f) return@forEach
        // Petal size is 17 to 27 units times density divided by 2.5.
        val petal = (pt.size * 12f + 10f) * density / 2.5f
        val drift = sin((pr * 2.5f + pt.phase) * 2 * PI).toFloat() * 40f * pt.sway
        val cx = pt.x * w + drift
        // Petals fall from just above the top to about 90% of the height.
        val cy = -petal + (h * (0.9f)) * pr
        drawPetal(Offset(cx, cy), petal, pt.spin * 540f * pr, pt.color.copy(alpha = fadeFor(pr)))
    }
}
