package com.telriRen.gov.np.ui.chat

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.graphics.drawscope.scale
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.sp

import com.telriRen.gov.np.core.nl

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

/**
 * Post-feed caption per reaction. A few reactions get their own wording;
 * the rest fall back to [label].
 */
val ReactionKind.postLabel: String
    get() = when (this) {
        // These three reactions use post-feed wording that differs from their label. Every other
        // kind reuses label unchanged.
        ReactionKind.Angry -> nl("Angry", "रिस", "गुस्सा")
        ReactionKind.Like  -> nl("Like", "लाइक", "पसंद करें")
        ReactionKind.Fire  -> nl("Fire", "जबरजस्त", "शानदार")
        else               -> label
    }

/** Resolve a reaction key or emoji to its post caption. */
fun reactionPostLabel(key: String): String {
    // The key lookup is tried before the emoji lookup. The Nepal flag has no ReactionKind, so it
    // gets its own caption; any other unmatched input gets a generic one.
    val kind = ReactionKind.ofKey(key) ?: ReactionKind.of(key)
    return kind?.postLabel ?: when (key) {
        "🇳🇵" -> nl("Nepal", "नेपाल", "नेपाल")
        else  -> nl("Reaction", "प्रतिक्रिया", "प्रतिक्रिया")
    }
}

/** Display name of a reaction. */
val ReactionKind.label: String
    get() = when (this) {
        ReactionKind.Love -> nl("Love", "माया", "प्यार")
        ReactionKind.Haha -> nl("Haha", "हाहा", "हाहा")
        ReactionKind.Wow -> nl("Wow", "वाह", "वाह")
        ReactionKind.Sad -> nl("Sad", "दुःखी", "दुखी")
        ReactionKind.Angry -> nl("Angry", "रिसाएको", "गुस्सा")
        ReactionKind.Like -> nl("Like", "मन पर्यो", "पसंद")
        ReactionKind.Namaste -> nl("Namaste", "नमस्ते", "नमस्ते")
        ReactionKind.Ack -> nl("Acknowledged", "बुझियो", "स्वीकार किया गया")
        ReactionKind.Celebrate -> nl("Celebrate", "उत्सव", "जश्न")
        ReactionKind.Clap -> nl("Clap", "ताली", "ताली")
        ReactionKind.Fire -> nl("Fire", "आगो", "शानदार")
        ReactionKind.Noted -> nl("Noted", "नोट गरियो", "नोट किया गया")
        ReactionKind.Question -> nl("Question", "प्रश्न", "सवाल")
        ReactionKind.Urgent -> nl("Urgent", "जरुरी", "ज़रूरी")
        ReactionKind.Okay -> nl("Okay", "ठीक छ", "ठीक है")
        ReactionKind.Dislike -> nl("Dislike", "मन परेन", "नापसंद")
    }

/** Accent tone for a reaction, for light or dark themes. */
fun ReactionKind.tone(dark: Boolean): Color = when (this) {
    // Dark themes get a lighter variant of each tone. Kinds not listed share a single gold pair.
    ReactionKind.Love -> if (dark) Color(0xFFFF7A93) else Color(0xFFD0103A)
    ReactionKind.Angry -> if (dark) Color(0xFFFF9A62) else Color(0xFFC2410C)
    ReactionKind.Like -> if (dark) Color(0xFF7DB4FF) else Color(0xFF1E63C8)
    ReactionKind.Namaste -> if (dark) Color(0xFFFFB65C) else Color(0xFFB45A09)
    else -> if (dark) Color(0xFFF6C453) else Color(0xFFA86A00)
}

// ── Emoji art ────────────────────────────────────────────────────────────────
//
// Reaction glyphs are vector art: layered fills and strokes on a 24×24 grid,
// drawn with [drawRxLayers] / [drawReaction], plus the painters below that
// draw straight onto an existing Canvas.

/** Draw [layers], designed on a 24×24 grid, centred and scaled into this DrawScope. [tint] colours [RxFill.Current] fills and strokes without their own colour. */
fun DrawScope.drawRxLayers(layers: List<RxLayer>, tint: Color) {
    // Scale so the 24-unit grid fits the shorter side, then centre the spare room on the longer
    // one. A 48×32 canvas gives s = 32/24 ≈ 1.33, dx = (48 − 32)/2 = 8 and dy = 0.
    val s = size.minDimension / 24f
    val dx = (size.width - s * 24f) / 2f
    val dy = (size.height - s * 24f) / 2f
    // Map the 24×24 design grid into the centred square of the canvas.
    translate(dx, dy) {
        scale(s, s, Offset.Zero) {
            layers.forEach { layer ->
                val path = (layer.shape as? RxShape.SvgPath)?.let { ReactionArt.path(it.pathData) }
                // Fill goes down before stroke, so the outline always sits on top of its own fill.
                // Layers paint in list order, so later layers cover earlier ones.
                layer.fill?.let { fill ->
                    val brush = when (fill) {
                        is RxFill.Solid -> SolidColor(Color(fill.c).copy(alpha = fill.a))
                        is RxFill.Linear -> Brush.verticalGradient(
                            listOf(Color(fill.from), Color(fill.to)), fill.y0, fill.y1,
                        )
                        is RxFill.Radial -> Brush.radialGradient(
                            listOf(Color(fill.from), Color(fill.to)),
                            center = Offset(fill.cx, fill.cy), radius = fill.r,
                        )
                        RxFill.Current -> SolidColor(tint)
                    }
                    when (val sh = layer.shape) {
                        is RxShape.SvgPath -> drawPath(path!!, brush)
                        is RxShape.Circle -> drawCircle(brush, sh.r, Offset(sh.cx, sh.cy))
                        is RxShape.Oval -> drawOval(
                            brush, Offset(sh.cx - sh.rx, sh.cy - sh.ry), Size(2 * sh.rx, 2 * sh.ry),
                        )
                    }
                }
                layer.stroke?.let { st ->
                    val ink = (st.color?.let(::Color) ?: tint).copy(alpha = (st.color?.let(::Color) ?: tint).alpha * st.opacity)
                    // The single round flag picks both cap and join; a stroke cannot mix round
                    // caps with mitred joins.
                    val style = Stroke(
                        width = st.width,
                        cap = if (st.round) StrokeCap.Round else StrokeCap.Butt,
                        join = if (st.round) StrokeJoin.Round else StrokeJoin.Miter,
                    )
                    when (val sh = layer.shape) {
                        is RxShape.SvgPath -> drawPath(path!!, ink, style = style)
                        is RxShape.Circle -> drawCircle(ink, sh.r, Offset(sh.cx, sh.cy), style = style)
                        is RxShape.Oval -> drawOval(
                            ink, Offset(sh.cx - sh.rx, sh.cy - sh.ry), Size(2 * sh.rx, 2 * sh.ry), style = style,
                        )
                    }
                }
            }
        }
    }
}

/** Draw a reaction glyph with black as the tint — call inside an existing DrawScope. */
fun DrawScope.drawReaction(kind: ReactionKind) {
    // Current-colour layers always render black here, whatever the theme or content colour. RxArt
    // instead defaults to LocalContentColor.
    drawRxLayers(ReactionArt.layers(kind), Color.Black)
}

// ── The Composable ───────────────────────────────────────────────────────────

/** Draws [layers] in a square of [size], using [tint] for current-colour layers. */
@Composable
fun RxArt(
    layers: List<RxLayer>,
    size: Dp,
    tint: Color = LocalContentColor.current,
    modifier: Modifier = Modifier,
) {
    // All semantics are cleared so accessibility services do not announce the art. Any spoken
    // label has to come from a surrounding node.
    Canvas(modifier = modifier.size(size).clearAndSetSemantics {}) {
        drawRxLayers(layers, tint)
    }
}

/**
 * Renders a reaction from its emoji or key at any size.
 * Known reactions draw as vector art, the Nepal flag uses [ReactionArt.nepal],
 * and anything else shows as text contained in the box.
 */
@Composable
fun ReactionGlyph(
    emoji: String,
    size: Dp,
    modifier: Modifier = Modifier,
) {
    // This tries the emoji first and the key second, the reverse of reactionPostLabel. A string
    // that matches both ways resolves to the emoji's kind.
    val kind = ReactionKind.of(emoji) ?: ReactionKind.ofKey(emoji)
    when {
        kind != null -> Canvas(modifier = modifier.size(size).clearAndSetSemantics {}) {
            drawReaction(kind)
        }
        emoji == "🇳🇵" -> RxArt(ReactionArt.nepal, size, modifier = modifier)
        // Unknown unicode: centre at most 8 chars in the box, scaled to its size.
        else -> Box(modifier = modifier.size(size), contentAlignment = Alignment.Center) {
            // The font size tracks the box: a 40 dp box gives a 28.8 sp font. Only the first 8
            // characters are kept.
            Text(text = emoji.take(8), fontSize = (size.value * 0.72f).sp)
        }
    }
}

// ── Drawing primitives ───────────────────────────────────────────────────────

/**
 * The face every emoji wears: a two-tone sphere plus a soft white
 * highlight sitting high on the dome.
 */
private fun DrawScope.faceBase(u: Float, top: Color = FaceTop, bottom: Color = FaceBottom) {
    // A radius of 0.47u leaves a 0.03u margin inside the box. The gradient spans the full height
    // from 0 to u.
    drawCircle(
        brush = Brush.verticalGradient(listOf(top, bottom), 0f, u),
        radius = u * 0.47f,
        center = Offset(u / 2, u / 2),
    )
    // The highlight runs from 0.24u to 0.76u across, so it stays centred on the dome.
    drawOval(
        color = Color.White.copy(alpha = 0.22f),
        topLeft = Offset(u * 0.24f, u * 0.08f),
        size = Size(u * 0.52f, u * 0.20f),
    )
}

private val FaceTop = Color(0xFFFFE070)
private val FaceBottom = Color(0xFFF7A928)
private val FaceLine = Color(0xFF5B3A12)
private val Tear = Color(0xFF5AB4F0)

/** Laughing/crying — `><` squint, an open grin with tongue and teeth, and two side tears. */
fun DrawScope.drawLaughFace(u: Float) {
    faceBase(u)
    val ink = Stroke(width = u * 0.055f, cap = StrokeCap.Round, join = StrokeJoin.Round)
    // `><` eyes.
    Path().apply {
        // The two eye paths mirror each other about x = 0.5u.
        moveTo(u * 0.25f, u * 0.32f); lineTo(u * 0.39f, u * 0.39f); lineTo(u * 0.25f, u * 0.45f)
    }.also { drawPath(it, FaceLine, style = ink) }
    Path().apply {
        moveTo(u * 0.75f, u * 0.32f); lineTo(u * 0.61f, u * 0.39f); lineTo(u * 0.75f, u * 0.45f)
    }.also { drawPath(it, FaceLine, style = ink) }
    // The open grin.
    Path().apply {
        moveTo(u * 0.22f, u * 0.55f)
        quadraticTo(u * 0.5f, u * 0.60f, u * 0.78f, u * 0.55f)
        quadraticTo(u * 0.72f, u * 0.86f, u * 0.5f, u * 0.86f)
        quadraticTo(u * 0.28f, u * 0.86f, u * 0.22f, u * 0.55f)
        close()
    }.also { drawPath(it, FaceLine) }
    // Tongue and teeth.
    drawOval(Color(0xFFE8566B), Offset(u * 0.36f, u * 0.72f), Size(u * 0.28f, u * 0.13f))
    // The teeth bar is drawn after the grin and the tongue so it shows on top of both.
    drawRect(Color.White, Offset(u * 0.27f, u * 0.565f), Size(u * 0.46f, u * 0.06f))
    // Twin side-tears.
    tearDrop(Offset(u * 0.12f, u * 0.50f), u * 0.10f)
    tearDrop(Offset(u * 0.88f, u * 0.50f), u * 0.10f)
}

/**
 * The drop points up: its tip sits at c.y − s and its round bottom at c.y + 0.9s. Callers draw it
 * last so it overlaps the face edge.
 */
private fun DrawScope.tearDrop(c: Offset, s: Float) {
    val p = Path().apply {
        moveTo(c.x, c.y - s)
        cubicTo(c.x + s * 0.9f, c.y, c.x + s * 0.6f, c.y + s * 0.9f, c.x, c.y + s * 0.9f)
        cubicTo(c.x - s * 0.6f, c.y + s * 0.9f, c.x - s * 0.9f, c.y, c.x, c.y - s)
        close()
    }
    drawPath(p, Tear)
}

/** Shock — round mouth, raised brows, two wide eyes. */
fun DrawScope.drawWowFace(u: Float) {
    faceBase(u)
    val ink = Stroke(width = u * 0.045f, cap = StrokeCap.Round)
    // Raised eyebrows.
    drawArc(FaceLine, 200f, 140f, useCenter = false, topLeft = Offset(u * 0.22f, u * 0.17f), size = Size(u * 0.20f, u * 0.14f), style = ink)
    drawArc(FaceLine, 200f, 140f, useCenter = false, topLeft = Offset(u * 0.58f, u * 0.17f), size = Size(u * 0.20f, u * 0.14f), style = ink)
    // Surprised eyes.
    drawOval(FaceLine, Offset(u * 0.28f, u * 0.30f), Size(u * 0.10f, u * 0.15f))
    drawOval(FaceLine, Offset(u * 0.62f, u * 0.30f), Size(u * 0.10f, u * 0.15f))
    // The round shock-mouth.
    drawOval(FaceLine, Offset(u * 0.39f, u * 0.56f), Size(u * 0.22f, u * 0.27f))
    drawOval(Color(0xFF8A4B1C), Offset(u * 0.43f, u * 0.64f), Size(u * 0.14f, u * 0.14f))
}

/** A tear on one cheek, downturned mouth, worried brows. */
fun DrawScope.drawSadFace(u: Float) {
    faceBase(u)
    val ink = Stroke(width = u * 0.05f, cap = StrokeCap.Round)
    // Worried brows, peaked inward.
    drawLine(FaceLine, Offset(u * 0.24f, u * 0.30f), Offset(u * 0.40f, u * 0.25f), strokeWidth = u * 0.045f, cap = StrokeCap.Round)
    drawLine(FaceLine, Offset(u * 0.76f, u * 0.30f), Offset(u * 0.60f, u * 0.25f), strokeWidth = u * 0.045f, cap = StrokeCap.Round)
    // Round eyes.
    drawOval(FaceLine, Offset(u * 0.28f, u * 0.36f), Size(u * 0.10f, u * 0.12f))
    drawOval(FaceLine, Offset(u * 0.62f, u * 0.36f), Size(u * 0.10f, u * 0.12f))
    // Downturned mouth.
    drawArc(FaceLine, 200f, 140f, useCenter = false, topLeft = Offset(u * 0.32f, u * 0.64f), size = Size(u * 0.36f, u * 0.22f), style = ink)
    // Teardrop on the left cheek.
    tearDrop(Offset(u * 0.30f, u * 0.60f), u * 0.09f)
}

/** Red face, furrowed brows, a tight frown. */
fun DrawScope.drawAngryFace(u: Float) {
    faceBase(u, top = Color(0xFFFF8A5B), bottom = Color(0xFFD9352A))
    val ink = Color(0xFF4A1208)
    // Furrowed, angled brows.
    drawLine(ink, Offset(u * 0.22f, u * 0.28f), Offset(u * 0.42f, u * 0.38f), strokeWidth = u * 0.06f, cap = StrokeCap.Round)
    drawLine(ink, Offset(u * 0.78f, u * 0.28f), Offset(u * 0.58f, u * 0.38f), strokeWidth = u * 0.06f, cap = StrokeCap.Round)
    // Eyes.
    drawOval(ink, Offset(u * 0.30f, u * 0.42f), Size(u * 0.10f, u * 0.10f))
    drawOval(ink, Offset(u * 0.60f, u * 0.42f), Size(u * 0.10f, u * 0.10f))
    // Frown.
    drawArc(ink, 200f, 140f, useCenter = false, topLeft = Offset(u * 0.34f, u * 0.66f), size = Size(u * 0.32f, u * 0.16f), style = Stroke(width = u * 0.055f, cap = StrokeCap.Round))
}

/** A heart centred at [c], lighter at the top, with an optional gloss highlight. */
fun DrawScope.drawHeart(c: Offset, u: Float, color: Color = Color(0xFFE8324B), glossy: Boolean = true) {
    val s = u * 0.46f
    val path = Path().apply {
        moveTo(c.x, c.y + s * 0.85f)
        cubicTo(c.x - s * 1.25f, c.y + s * 0.05f, c.x - s * 0.95f, c.y - s * 0.95f, c.x, c.y - s * 0.42f)
        cubicTo(c.x + s * 0.95f, c.y - s * 0.95f, c.x + s * 1.25f, c.y + s * 0.05f, c.x, c.y + s * 0.85f)
        close()
    }
    // The top of the gradient is lightened by adding 0.12 to the red channel, capped at 1. For the
    // default colour, red ≈ 0.91 becomes 1.0.
    drawPath(path, Brush.verticalGradient(listOf(color.copy(red = (color.red + 0.12f).coerceAtMost(1f)), color), c.y - s, c.y + s))
    if (glossy) drawOval(Color.White.copy(alpha = 0.35f), Offset(c.x - s * 0.62f, c.y - s * 0.52f), Size(s * 0.36f, s * 0.24f))
}

/** A white thumbs-up on a green disc. */
fun DrawScope.drawThumbsUp(u: Float) {
    // Green disc.
    drawCircle(
        Brush.verticalGradient(listOf(Color(0xFF1C8A5A), Color(0xFF0E5F3D)), 0f, u),
        u * 0.47f, Offset(u / 2, u / 2),
    )
    val thumb = Color.White
    // Cuff.
    drawRoundRect(thumb, topLeft = Offset(u * 0.24f, u * 0.46f), size = Size(u * 0.13f, u * 0.30f), cornerRadius = CornerRadius(u * 0.03f))
    // The fist — thumb swelling up from the wrist.
    Path().apply {
        moveTo(u * 0.40f, u * 0.47f)
        lineTo(u * 0.50f, u * 0.30f)
        quadraticTo(u * 0.53f, u * 0.20f, u * 0.58f, u * 0.22f)
        quadraticTo(u * 0.64f, u * 0.25f, u * 0.60f, u * 0.40f)
        lineTo(u * 0.72f, u * 0.40f)
        quadraticTo(u * 0.79f, u * 0.41f, u * 0.77f, u * 0.49f)
        lineTo(u * 0.72f, u * 0.72f)
        quadraticTo(u * 0.70f, u * 0.77f, u * 0.64f, u * 0.77f)
        lineTo(u * 0.40f, u * 0.77f)
        close()
    }.also { drawPath(it, thumb) }
    // Two knuckle creases.
    val crease = Stroke(width = u * 0.02f, cap = StrokeCap.Round)
    // The crease Stroke is only read for its width; drawLine takes width and cap separately.
    drawLine(Color(0xFF0E5F3D).copy(alpha = 0.35f), Offset(u * 0.60f, u * 0.53f), Offset(u * 0.75f, u * 0.53f), strokeWidth = crease.width)
    drawLine(Color(0xFF0E5F3D).copy(alpha = 0.35f), Offset(u * 0.60f, u * 0.64f), Offset(u * 0.73f, u * 0.64f), strokeWidth = crease.width)
}

/** Joined palms over a warm glow, with rays around them. */
fun DrawScope.drawNamaste(u: Float) {
    // The glow fades to fully transparent at radius 0.5u, so it has no hard edge.
    drawCircle(
        Brush.radialGradient(listOf(Color(0xFFFFE6B3), Color(0x00FFE6B3)), Offset(u / 2, u / 2), u * 0.5f),
        u * 0.5f, Offset(u / 2, u / 2),
    )
    val sunA = Color(0xFFF2B77E)
    val sunB = Color(0xFFD18F55)
    drawNamastePalm(u, sunA, sunB, mirrored = false)
    drawNamastePalm(u, sunA, sunB, mirrored = true)
    // Fingers pressed together.
    drawLine(sunB, Offset(u / 2, u * 0.14f), Offset(u / 2, u * 0.72f), u * 0.025f)
    // Green strokes at the base of the wrists.
    drawLine(Color(0xFF0E5F3D), Offset(u * 0.20f, u * 0.84f), Offset(u * 0.36f, u * 0.92f), strokeWidth = u * 0.07f, cap = StrokeCap.Round)
    drawLine(Color(0xFF0E5F3D), Offset(u * 0.80f, u * 0.84f), Offset(u * 0.64f, u * 0.92f), strokeWidth = u * 0.07f, cap = StrokeCap.Round)
    // Rays.
    val ray = Color(0xFFF2A81D)
    drawLine(ray, Offset(u * 0.20f, u * 0.20f), Offset(u * 0.28f, u * 0.27f), strokeWidth = u * 0.035f, cap = StrokeCap.Round)
    drawLine(ray, Offset(u * 0.80f, u * 0.20f), Offset(u * 0.72f, u * 0.27f), strokeWidth = u * 0.035f, cap = StrokeCap.Round)
    drawLine(ray, Offset(u * 0.13f, u * 0.40f), Offset(u * 0.22f, u * 0.41f), strokeWidth = u * 0.035f, cap = StrokeCap.Round)
    drawLine(ray, Offset(u * 0.87f, u * 0.40f), Offset(u * 0.78f, u * 0.41f), strokeWidth = u * 0.035f, cap = StrokeCap.Round)
}

private fun DrawScope.drawNamastePalm(u: Float, fill: Color, edge: Color, mirrored: Boolean) {
    // m flips every x offset about cx. Both palms share the tip (cx, 0.12u) and the inner point
    // (cx, 0.72u), so they meet along the centre line.
    val m = if (mirrored) -1f else 1f
    val cx = u / 2
    val p = Path().apply {
        moveTo(cx, u * 0.12f)
        cubicTo(cx - m * u * 0.10f, u * 0.14f, cx - m * u * 0.20f, u * 0.40f, cx - m * u * 0.22f, u * 0.60f)
        lineTo(cx - m * u * 0.30f, u * 0.82f)
        lineTo(cx - m * u * 0.12f, u * 0.90f)
        lineTo(cx, u * 0.72f)
        close()
    }
    drawPath(p, fill)
    drawPath(p, edge, style = Stroke(width = u * 0.025f, join = StrokeJoin.Round))
}

/** A five-point star with a two-stop gold shine. */
fun DrawScope.drawStar(u: Float, color: Color = Color(0xFFF7B733)) {
    val cx = u / 2
    val cy = u * 0.53f
    val path = Path()
    val points = 5
    // There are ten vertices 36° apart, alternating between an outer radius of 0.46u and an inner
    // radius of 0.20u, starting straight up at −π/2. With cy = 0.53u the top point lands at 0.07u
    // and the lower outer points at about 0.90u.
    for (i in 0 until points * 2) {
        val r = if (i % 2 == 0) u * 0.46f else u * 0.20f
        val a = -PI / 2 + i * PI / points
        val x = cx + (cos(a) * r).toFloat()
        val y = cy + (sin(a) * r).toFloat()
        if (i == 0) path.moveTo(x, y) else path.lineTo(x, y)
    }
    path.close()
    drawPath(path, Brush.verticalGradient(listOf(Color(0xFFFFE070), color), 0f, u))
    drawPath(path, Color(0xFFE08A12), style = Stroke(width = u * 0.03f, join = StrokeJoin.Round))
}

/** A glossy balloon with a knot and a curling ribbon. */
fun DrawScope.drawBalloon(c: Offset, w: Float, color: Color) {
    // The balloon is 1.22 times taller than it is wide. The gradient centre sits up and to the
    // left of the middle, matching the gloss oval.
    val h = w * 1.22f
    drawOval(
        Brush.radialGradient(listOf(color.copy(alpha = 0.75f).compositeOverWhite(), color), Offset(c.x - w * 0.15f, c.y - h * 0.2f), w * 0.8f),
        Offset(c.x - w / 2, c.y - h / 2), Size(w, h),
    )
    drawOval(Color.White.copy(alpha = 0.35f), Offset(c.x - w * 0.30f, c.y - h * 0.36f), Size(w * 0.18f, h * 0.24f))
    // Knot, then a two-bump ribbon.
    Path().apply {
        // The knot starts 1 px above the balloon's bottom edge, so the two shapes overlap by one
        // pixel.
        moveTo(c.x, c.y + h / 2 - 1f)
        lineTo(c.x - w * 0.07f, c.y + h / 2 + w * 0.09f)
        lineTo(c.x + w * 0.07f, c.y + h / 2 + w * 0.09f)
        close()
    }.also { drawPath(it, color) }
    Path().apply {
        moveTo(c.x, c.y + h / 2 + w * 0.09f)
        cubicTo(c.x - w * 0.18f, c.y + h * 0.75f, c.x + w * 0.18f, c.y + h * 0.95f, c.x, c.y + h * 1.20f)
    }.also { drawPath(it, Color(0x99808080), style = Stroke(width = w * 0.025f)) }
}

/**
 * This blends the colour over opaque white: each channel becomes c·a + (1 − a). At alpha 0.75 a
 * blue of 0 becomes 0.25, so the result is a lighter, fully opaque tint.
 */
private fun Color.compositeOverWhite(): Color {
    val a = alpha
    return Color(red * a + (1 - a), green * a + (1 - a), blue * a + (1 - a), 1f)
}

/**
 * Diyo (दियो) — an oil lamp with a flame at its spout.
 * [flicker] varies the flame's height and sway.
 */
fun DrawScope.drawDiyo(c: Offset, w: Float, flicker: Float) {
    // Bowl.
    val bowl = Path().apply {
        moveTo(c.x - w * 0.5f, c.y)
        quadraticTo(c.x, c.y + w * 0.55f, c.x + w * 0.5f, c.y)
        quadraticTo(c.x + w * 0.62f, c.y - w * 0.06f, c.x + w * 0.62f, c.y - w * 0.12f)
        lineTo(c.x - w * 0.5f, c.y - w * 0.04f)
        close()
    }
    drawPath(bowl, Brush.verticalGradient(listOf(Color(0xFFC9632E), Color(0xFF8A3A14)), c.y - w * 0.1f, c.y + w * 0.3f))
    drawOval(Color(0xFF6E2A0C), Offset(c.x - w * 0.48f, c.y - w * 0.1f), Size(w * 0.98f, w * 0.14f))
    // Decorative dots along the bowl.
    for (i in -2..2) drawCircle(Color(0xFFF2C14E), w * 0.03f, Offset(c.x + i * w * 0.16f, c.y + w * 0.12f))
    // Flame — teardrop over the spout with a warm halo, alive via [flicker].
    val base = c.y - w * 0.12f
    drawCircle(
        Brush.radialGradient(listOf(Color(0x66FFD54F), Color(0x00FFD54F)), Offset(c.x + w * 0.5f, base - w * 0.25f), w * 0.7f),
        w * 0.7f, Offset(c.x + w * 0.5f, base - w * 0.25f),
    )
    // For flicker in 0..1 the flame height runs from 0.42w to 0.50w. The tip sways between −0.015w
    // and +0.015w and is centred at flicker 0.5.
    val lick = w * (0.42f + 0.08f * flicker)
    val fx = c.x + w * 0.52f
    val flame = Path().apply {
        moveTo(fx, base)
        cubicTo(fx - w * 0.16f, base - lick * 0.3f, fx - w * 0.04f + w * 0.05f * flicker, base - lick * 0.8f, fx + w * 0.03f * (flicker - 0.5f), base - lick)
        cubicTo(fx + w * 0.06f, base - lick * 0.7f, fx + w * 0.16f, base - lick * 0.3f, fx, base)
        close()
    }
    drawPath(flame, Brush.verticalGradient(listOf(Color(0xFFFFF3B0), Color(0xFFFFA726)), base - lick, base))
}

/** One leaf-shaped petal centred at [c], rotated [angle] degrees about it, with a faint midrib. */
fun DrawScope.drawPetal(c: Offset, w: Float, angle: Float, color: Color) {
    // The petal is built upright around c and then rotated about c, so angle never moves its
    // centre.
    rotate(angle, c) {
        val petal = Path().apply {
            moveTo(c.x, c.y - w * 0.5f)
            cubicTo(c.x + w * 0.35f, c.y - w * 0.3f, c.x + w * 0.3f, c.y + w * 0.4f, c.x, c.y + w * 0.5f)
            cubicTo(c.x - w * 0.3f, c.y + w * 0.4f, c.x - w * 0.35f, c.y - w * 0.3f, c.x, c.y - w * 0.5f)
            close()
        }
        drawPath(petal, color)
        drawLine(Color(0x33000000), Offset(c.x, c.y - w * 0.4f), Offset(c.x, c.y + w * 0.4f), strokeWidth = w * 0.05f)
    }
}
