/*
 * Draws call-control icons on a Compose Canvas from path data laid out in a 24-unit square view
 * box. Each icon composable sizes its canvas and draws its FluentPaths shapes through drawSvgPath,
 * which scales the view box evenly to the canvas's shorter side and centres it. Extra circles and
 * lines are placed by hand using the same scale and centring offsets, because those draws happen
 * outside the scaled transform. Secondary parts use a translucent copy of the content colour,
 * remembered per colour.
 */
package com.telriRen.gov.np.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.material3.LocalContentColor
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Fill
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.graphics.vector.PathParser
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Side length of the square coordinate space that all path data and hand-placed offsets in this
 * file are written in.
 */
private const val viewBoxSize = 24f

/**
 * Parses SVG path data into a Compose Path whose coordinates stay in view-box units; scaling
 * happens only when drawSvgPath draws it.
 */
internal fun svgPath(d: String): Path = PathParser().parsePathString(d).toPath()

// Draws a path defined in a 24x24 view box, scaled to fit and centred in the canvas.
private fun drawSvgPath(
    scope: DrawScope,
    path: Path,
    color: Color,
    stroke: Float = 0f,
) {
    // Uniform scale taken from the shorter side, so the square fits without distortion; for a
    // 44x60 px canvas, s = 44 / 24 ≈ 1.83.
    val s = minOf(scope.size.width, scope.size.height) / viewBoxSize
    // The leftover space is split evenly on both sides: in the 44x60 example, dx = 0 and dy = (60
    // - 44) / 2 = 8.
    scope.withScaleTranslate(
        s = s,
        dx = (scope.size.width - viewBoxSize * s) / 2f,
        dy = (scope.size.height - viewBoxSize * s) / 2f,
    ) {
        // Stroke width is given in view-box units and is scaled along with the path, so 1.6 draws
        // about 2.9 px at s ≈ 1.83; a zero or negative width fills the path instead.
        if (stroke > 0f) {
            drawPath(path, color, style = Stroke(width = stroke))
        } else {
            drawPath(path, color, style = Fill)
        }
    }
}

private inline fun DrawScope.withScaleTranslate(
    s: Float,
    dx: Float,
    dy: Float,
    block: DrawScope.() -> Unit,
) {
    drawContext.canvas.save()
    // Translating before scaling maps a view-box point (x, y) to (dx + s·x, dy + s·y); the reverse
    // order would scale the offset as well.
    drawContext.canvas.translate(dx, dy)
    drawContext.canvas.scale(s, s)
    block()
    // Restores the canvas state saved above, so later draws in the same scope use unscaled pixel
    // coordinates again.
    drawContext.canvas.restore()
}

@Composable
fun PhoneFluentIcon(
    modifier: Modifier = Modifier,
    color: Color = LocalContentColor.current,
    iconSize: Dp = 22.dp,
) {
    // Recomputed only when color changes, not on every recomposition.
    val accent = remember(color) { color.copy(alpha = 0.65f) }
    Canvas(modifier.size(iconSize)) {
        drawSvgPath(this, FluentPaths.phoneBase, color)
        // Same scale and offsets as drawSvgPath, recomputed here because drawCircle works in raw
        // pixels; the dot lands at view-box (17, 5.5).
        val s = minOf(size.width, size.height) / viewBoxSize
        val ox = (size.width - viewBoxSize * s) / 2f
        val oy = (size.height - viewBoxSize * s) / 2f
        drawCircle(
            color = accent,
            radius = 1.6f * s,
            center = Offset(ox + 17f * s, oy + 5.5f * s),
        )
    }
}

@Composable
fun VideoFluentIcon(
    modifier: Modifier = Modifier,
    color: Color = LocalContentColor.current,
    iconSize: Dp = 22.dp,
) {
    val accent = remember(color) { color.copy(alpha = 0.65f) }
    Canvas(modifier.size(iconSize)) {
        drawSvgPath(this, FluentPaths.videoBase, color)
        // The lens path and the dot below share the accent colour; the dot sits at view-box (7,
        // 10) with radius 1.1 units.
        drawSvgPath(this, FluentPaths.videoLens, accent)
        val s = minOf(size.width, size.height) / viewBoxSize
        val ox = (size.width - viewBoxSize * s) / 2f
        val oy = (size.height - viewBoxSize * s) / 2f
        drawCircle(
            color = accent,
            radius = 1.1f * s,
            center = Offset(ox + 7f * s, oy + 10f * s),
        )
    }
}

@Composable
fun MicFluentIcon(
    modifier: Modifier = Modifier,
    color: Color = LocalContentColor.current,
    iconSize: Dp = 22.dp,
    active: Boolean = true,
) {
    val accent = remember(color) { color.copy(alpha = 0.65f) }
    Canvas(modifier.size(iconSize)) {
        drawSvgPath(this, FluentPaths.micBase, color)
        drawSvgPath(this, FluentPaths.micStand, accent, stroke = 1.6f)
        // When muted, a diagonal slash from view-box (4, 4) to (20, 20) is drawn over the mic in
        // the full colour, with its width scaled like the paths.
        if (!active) {
            val s = minOf(size.width, size.height) / viewBoxSize
            val ox = (size.width - viewBoxSize * s) / 2f
            val oy = (size.height - viewBoxSize * s) / 2f
            drawLine(
                color = color,
                start = Offset(ox + 4f * s, oy + 4f * s),
                end = Offset(ox + 20f * s, oy + 20f * s),
                strokeWidth = 2.2f * s,
            )
        }
    }
}

@Composable
fun ScreenShareFluentIcon(
    modifier: Modifier = Modifier,
    color: Color = LocalContentColor.current,
    iconSize: Dp = 22.dp,
) {
    // The arrow is less transparent than the accent parts of the other icons, so it stays
    // prominent against the stroked monitor.
    val arrow = remember(color) { color.copy(alpha = 0.85f) }
    Canvas(modifier.size(iconSize)) {
        drawSvgPath(this, FluentPaths.shareMonitor, color, stroke = 1.6f)
        drawSvgPath(this, FluentPaths.shareArrow, arrow, stroke = 1.8f)
    }
}

@Composable
fun RaiseHandFluentIcon(
    modifier: Modifier = Modifier,
    color: Color = LocalContentColor.current,
    iconSize: Dp = 22.dp,
) {
    val accent = remember(color) { color.copy(alpha = 0.7f) }
    Canvas(modifier.size(iconSize)) {
        drawSvgPath(this, FluentPaths.handBase, color)
        drawSvgPath(this, FluentPaths.handCuff, accent, stroke = 1.6f)
    }
}

@Composable
fun HangupFluentIcon(
    modifier: Modifier = Modifier,
    color: Color = LocalContentColor.current,
    iconSize: Dp = 22.dp,
) {
    val accent = remember(color) { color.copy(alpha = 0.85f) }
    Canvas(modifier.size(iconSize)) {
        val center = Offset(size.width / 2f, size.height / 2f)
        // Rotating the scope about the canvas centre turns the handset in place, because
        // drawSvgPath centres the view box on that same point.
        rotate(135f, pivot = center) {
            drawSvgPath(this, FluentPaths.phoneBase, color)
        }
        val s = minOf(size.width, size.height) / viewBoxSize
        val ox = (size.width - viewBoxSize * s) / 2f
        val oy = (size.height - viewBoxSize * s) / 2f
        // These two crossing lines form a small, unrotated X in the lower right of the view box,
        // spanning 16 to 20 across and 17 to 21 down.
        drawLine(
            color = accent,
            start = Offset(ox + 16f * s, oy + 17f * s),
            end = Offset(ox + 20f * s, oy + 21f * s),
            strokeWidth = 2f * s,
        )
        drawLine(
            color = accent,
            start = Offset(ox + 20f * s, oy + 17f * s),
            end = Offset(ox + 16f * s, oy + 21f * s),
            strokeWidth = 2f * s,
        )
    }
}

@Composable
fun CallHistoryFluentIcon(
    modifier: Modifier = Modifier,
    color: Color = LocalContentColor.current,
    iconSize: Dp = 22.dp,
) {
    val accent = remember(color) { color.copy(alpha = 0.7f) }
    Canvas(modifier.size(iconSize)) {
        drawSvgPath(this, FluentPaths.phoneBase, color)
        val s = minOf(size.width, size.height) / viewBoxSize
        val ox = (size.width - viewBoxSize * s) / 2f
        val oy = (size.height - viewBoxSize * s) / 2f
        val cx = ox + 18f * s
        val cy = oy + 17f * s
        // The accent disk is drawn first and then covered by a smaller full-colour disk, leaving
        // an accent ring 1.1 units wide around a clock face.
        drawCircle(
            color = accent,
            radius = 3.4f * s,
            center = Offset(cx, cy),
        )
        drawCircle(
            color = color,
            radius = 2.3f * s,
            center = Offset(cx, cy),
        )
        // The hands are stroked last so they sit on top of the full-colour face.
        drawSvgPath(this, FluentPaths.historyClockHands, accent, stroke = 0.9f)
    }
}
