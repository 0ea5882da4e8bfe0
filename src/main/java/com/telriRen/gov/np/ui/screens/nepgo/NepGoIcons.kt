/*
 * Builds 24 by 24 dp vector icons from path-drawing blocks. line strokes the path in black at
 * width 1.7 with round caps and joins and no fill. solid fills it in black. circle appends a
 * closed circle to any PathBuilder.
 */
package com.telriRen.gov.np.ui.screens.nepgo

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.PathBuilder
import androidx.compose.ui.unit.dp

// ─── Icon helpers === */

internal fun line(name: String, block: PathBuilder.() -> Unit): ImageVector =
    ImageVector.Builder(
        name = name,
        defaultWidth = 24.dp, defaultHeight = 24.dp,
        viewportWidth = 24f, viewportHeight = 24f,
    ).addPath(
        pathData = PathBuilder().apply(block).nodes,
        fill = null,
        stroke = SolidColor(Color.Black),
        strokeLineWidth = 1.7f,
        strokeLineCap = StrokeCap.Round,
        strokeLineJoin = StrokeJoin.Round,
    ).build()

/**
 * Uses the same 24-unit viewport as line, but only fills and sets no stroke.
 */
internal fun solid(name: String, block: PathBuilder.() -> Unit): ImageVector =
    ImageVector.Builder(
        name = name,
        defaultWidth = 24.dp, defaultHeight = 24.dp,
        viewportWidth = 24f, viewportHeight = 24f,
    ).addPath(
        pathData = PathBuilder().apply(block).nodes,
        fill = SolidColor(Color.Black),
    ).build()

/**
 * Draws two half-circle arcs, because an arc whose end equals its start draws nothing. For
 * example, cx=12, cy=12, r=5 starts at (7,12), arcs to (17,12), then arcs back.
 */
internal fun PathBuilder.circle(cx: Float, cy: Float, r: Float) {
    moveTo(cx - r, cy)
    arcToRelative(r, r, 0f, true, true, 2 * r, 0f)
    arcToRelative(r, r, 0f, true, true, -2 * r, 0f)
    close()
}
