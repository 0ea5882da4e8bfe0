package com.telriRen.gov.np.ui.chat

import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Outline
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp

/**
 * Chat bubble shape with joining for consecutive bubbles.
 *
 * - [tail] = true: the top corner on the sender's side (left for incoming,
 *   right for outgoing) is drawn as a small pointed "speech tail".
 * - [joinAbove] = true: without a tail, the top corner on the sender's side
 *   gets a small radius instead of the normal one.
 * - [joinBelow] = true: the bottom corner on the sender's side gets a small
 *   radius instead of the normal one.
 */
class BubbleShape(
    private val incoming: Boolean,
    private val tail: Boolean,
    private val joinAbove: Boolean,
    private val joinBelow: Boolean
) : Shape {
    override fun createOutline(
        size: Size,
        layoutDirection: LayoutDirection,
        density: Density
    ): Outline {
        val tailWidth = with(density) { TailWidth.toPx() }
        val normal = with(density) { 18.dp.toPx() }
        val joined = with(density) { 6.dp.toPx() }

        val width = size.width
        val height = size.height

        // For incoming, the bubble body lives on the right of the tail.
        // For outgoing, it lives on the left of the tail (mirrored).
        val bodyLeft = if (incoming) tailWidth else 0f
        // The tail column is reserved even when tail is false, so bubbles in a run keep the same
        // body edges.
        val bodyRight = if (incoming) width else width - tailWidth

        // Radii on the sender's side: a tail takes the top corner, joining shrinks the corner.
        val topAny = if (tail) 0f else if (joinAbove) joined else normal
        val bottomAny = if (joinBelow) joined else normal

        val tlBase = if (incoming) topAny else normal      // top-left
        val trBase = if (incoming) normal else topAny      // top-right
        val blBase = if (incoming) bottomAny else normal   // bottom-left
        val brBase = if (incoming) normal else bottomAny   // bottom-right

        // Make radii safe (no overflow).
        val rTl = tlBase.coerceAtMost(height / 2)
        val rTr = trBase.coerceAtMost(height / 2)
        val rBl = blBase.coerceAtMost(height / 2)
        val rBr = brBase.coerceAtMost(height / 2)

        // The slanted tail edge meets the body this far down. Clamping to half the height keeps it
        // above the bottom corner arc.
        val tailHeight = with(density) { 11.dp.toPx().coerceAtMost(height / 2) }

        val path = Path().apply {
            // Top edge
            if (incoming && tail) {
                // Start just right of the tail tip.
                moveTo(2f, 0f)
                lineTo(bodyRight - rTr, 0f)
            } else {
                moveTo(bodyLeft + rTl, 0f)
                lineTo(if (!incoming && tail) width - 2f else bodyRight - rTr, 0f)
            }

            // Top-right corner
            if (!incoming && tail) {
                // The tip offsets are raw pixels, not dp, so the tip rounding does not scale with
                // density.
                quadraticTo(width, 0f, width - 1.5f, 2.5f) // tip curvature
                lineTo(bodyRight, tailHeight)
            } else {
                quadraticTo(bodyRight, 0f, bodyRight, rTr)
            }

            // Bottom-right corner
            lineTo(bodyRight, height - rBr)
            quadraticTo(bodyRight, height, bodyRight - rBr, height)

            // Bottom-left corner
            lineTo(bodyLeft + rBl, height)
            quadraticTo(bodyLeft, height, bodyLeft, height - rBl)

            // Left edge up to the top-left corner
            if (incoming && tail) {
                lineTo(bodyLeft, tailHeight)
                // This mirrors the outgoing tip, returning to the start point (2, 0).
                lineTo(1.5f, 2.5f)
                quadraticTo(0f, 0f, 2f, 0f)
            } else {
                lineTo(bodyLeft, rTl)
                quadraticTo(bodyLeft, 0f, rTl + bodyLeft, 0f)
            }

            // With an incoming tail the path already ends at its start, so close() adds no visible
            // segment.
            close()
        }
        return Outline.Generic(path)
    }
}
