/*
 * Turns a FilterSpec into on-screen effects and provides the controls that edit it. Color
 * filtering is built from the JhalakFilters matrix in two forms: a Compose ColorFilter, or a
 * hardware-layer Paint for a classic View. The vignette is drawn as a radial black overlay on top
 * of already-drawn content. The preset strip and the adjustment panel keep no state of their own:
 * each reads the current spec and passes an edited copy to onChange, so the caller must store it
 * and recompose. Swatch previews a preset by running the raw matrix over fixed sample colors on
 * the CPU.
 */
package com.telriRen.gov.np.ui.screens.jhalak

import android.graphics.ColorMatrixColorFilter
import android.graphics.Paint
import android.view.View
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.ColorMatrix
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telriRen.gov.np.core.jhalak.JhalakApi.FilterSpec
import com.telriRen.gov.np.core.jhalak.JhalakFilters
import kotlin.math.abs
import kotlin.math.sqrt

/**
 * Filter rendering for Compose and for Views; both take their color
 * matrix from [JhalakFilters].
 */

/** Returns null for a neutral spec. */
fun composeFilter(spec: FilterSpec): ColorFilter? {
    // A neutral spec yields no filter at all, so callers can pass the result straight to a
    // colorFilter parameter and skip filtering.
    if (JhalakFilters.isNeutral(spec)) return null
    val matrix = ColorMatrix(JhalakFilters.androidMatrix(spec))
    return ColorFilter.colorMatrix(matrix)
}

/**
 * Content is drawn first and the gradient is painted over it, so the darkening covers the image
 * rather than sitting beneath it.
 */
fun Modifier.jhalakVignette(spec: FilterSpec): Modifier = drawWithContent {
    drawContent()
    val stops = JhalakFilters.vignetteStops(spec)
    // The outermost stop is the strongest part of a vignette, so when it is near zero the overlay
    // is skipped entirely. The array is read at indices 0 through 10 below, so it must hold at
    // least eleven entries.
    if (stops.last() <= 0.001f) return@drawWithContent
    // Half the diagonal, so the gradient reaches the corners
    val radius = sqrt(size.width * size.width + size.height * size.height) / 2f
    // Eleven evenly spaced stops, alpha taken from the vignette stops
    val colorStops = Array(11) { i ->
        (i / 10f) to
            Color.Black.copy(alpha = stops[i].coerceIn(0f, 1f))
    }
    // For a 300 by 400 area the diagonal is 500, so the radius is 250. Stop i sits at fraction
    // i/10 of that radius, and pixels beyond the last stop keep its alpha.
    drawRect(
        brush = Brush.radialGradient(
            colorStops = colorStops,
            center = Offset(size.width / 2f, size.height / 2f),
            radius = radius,
        ),
    )
}

/**
 * Applies the filter to any [View].
 */
fun applyFilterToView(v: View, spec: FilterSpec) {
    // Dropping back to no layer removes any filter that an earlier call attached to this View.
    if (JhalakFilters.isNeutral(spec)) {
        v.setLayerType(View.LAYER_TYPE_NONE, null)
        return
    }
    val paint = Paint().apply {
        colorFilter = ColorMatrixColorFilter(JhalakFilters.androidMatrix(spec))
    }
    // The View is rendered into an offscreen hardware layer, and that layer is composited through
    // the paint. This applies the matrix to the View and all of its children.
    v.setLayerType(View.LAYER_TYPE_HARDWARE, paint)
}

/**
 * Horizontally-scrolling thumbnail strip of every preset.
 *
 * Without a thumbnail bitmap each preset shows a color swatch.
 */
@Composable
fun FilterPresetStrip(
    spec: FilterSpec,
    dark: Boolean,
    thumbSource: ImageBitmap?,
    onChange: (FilterSpec) -> Unit,
) {
    // Only the selected preset is outlined in this color. Unselected tiles get a zero-width
    // transparent border, so every tile keeps the same size.
    val active = Jx.green
    Row(
        modifier = Modifier
            .horizontalScroll(rememberScrollState())
            .padding(vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top,
    ) {
        for (preset in JhalakFilters.presets) {
            // Selection is matched by preset name only, so a spec with any slider adjustments
            // still highlights its preset.
            val selected = spec.preset == preset.name
            // Each tile previews its preset with default adjustments, never the user's current
            // slider values. Keying on the name rebuilds the spec only if the preset list changes.
            val presetSpec = remember(preset.name) {
                FilterSpec(preset = preset.name)
            }
            // A tap swaps only the preset and carries over the current brightness, contrast and
            // other adjustments.
            Column(
                modifier = Modifier
                    .width(60.dp)
                    .clickable { onChange(spec.copy(preset = preset.name)) },
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // The vignette modifier comes after the clip, so the overlay stays inside the
                // rounded corners.
                Box(
                    modifier = Modifier
                        .size(56.dp)
                        .clip(RoundedCornerShape(10.dp))
                        .border(
                            width = if (selected) 2.dp else 0.dp,
                            color = if (selected) active else Color.Transparent,
                            shape = RoundedCornerShape(10.dp),
                        )
                        .jhalakVignette(presetSpec),
                ) {
                    // For the neutral preset, composeFilter returns null and the thumbnail is
                    // shown unfiltered.
                    if (thumbSource != null) {
                        Image(
                            bitmap = thumbSource,
                            contentDescription = null,
                            modifier = Modifier.fillMaxSize(),
                            contentScale = ContentScale.Crop,
                            colorFilter = composeFilter(presetSpec),
                        )
                    } else {
                        // Without a bitmap, the preset's effect is shown on fixed sample colors
                        // instead.
                        Swatch(presetSpec)
                    }
                }
                Text(
                    text = preset.label,
                    modifier = Modifier.padding(top = 3.dp),
                    color = if (dark) Color.White else Jx.ink,
                    fontSize = 11.sp,
                    fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
                    maxLines = 1,
                )
            }
        }
    }
}

@Composable
private fun Swatch(spec: FilterSpec) {
    // The matrix is recomputed only when the spec changes, not on every recomposition.
    val m = remember(spec) { JhalakFilters.matrix(spec) }
    // Top half: a vertical gradient between two filtered sample colors. Bottom half: three
    // equal-width filtered blocks.
    Column(modifier = Modifier.fillMaxSize(), horizontalAlignment = Alignment.Start) {
        Box(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .background(
                    Brush.verticalGradient(
                        listOf(
                            swatchColor(m, 0x6FA8DC),
                            swatchColor(m, 0xBFD9EE),
                        )
                    )
                )
        )
        Row(modifier = Modifier.weight(1f).fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top) {
            Box(modifier = Modifier.weight(1f).fillMaxHeight()
                .background(swatchColor(m, 0xD9A07E)))
            Box(modifier = Modifier.weight(1f).fillMaxHeight()
                .background(swatchColor(m, 0x5E8C4A)))
            Box(modifier = Modifier.weight(1f).fillMaxHeight()
                .background(swatchColor(m, 0xC0392B)))
        }
    }
}

/** Applies one row of the 4x5 color matrix to an RGB triple, clamped to 0..1. */
private fun swatchChannel(f: FloatArray, r: Float, g: Float, b: Float, row: Int): Float {
    // The matrix is stored row-major with five entries per row. Row 1, for example, starts at
    // offset 5, uses entries 5 to 7 as RGB weights and entry 9 as the offset. Entry 3 of each row,
    // the alpha weight, is never read, and the offset is added directly in 0 to 1 units.
    val o = row * 5
    return (f[o] * r + f[o + 1] * g + f[o + 2] * b + f[o + 4]).coerceIn(0f, 1f)
}

private fun swatchColor(f: FloatArray, rgb: Long): Color {
    // Unpacks a 0xRRGGBB value into 0 to 1 channels. For 0x336699, red is 0x33, which is 51, so
    // 51/255 gives 0.2.
    val r = ((rgb shr 16) and 0xFF) / 255f
    val g = ((rgb shr 8) and 0xFF) / 255f
    val b = (rgb and 0xFF) / 255f
    return Color(
        swatchChannel(f, r, g, b, 0),
        swatchChannel(f, r, g, b, 1),
        swatchChannel(f, r, g, b, 2),
    )
}

@Composable
fun FilterAdjustPanel(
    spec: FilterSpec,
    dark: Boolean,
    onChange: (FilterSpec) -> Unit,
) {
    val ink = if (dark) Color.White else Jx.ink
    Column(modifier = Modifier.fillMaxWidth(), horizontalAlignment = Alignment.Start) {
        // Each slider replaces a single field through copy, leaving the preset and the other
        // fields as they were. Every slider spans -1 to 1 except vignette, which spans 0 to 1.
        AdjustRow("Brightness", spec.brightness, -1f..1f, ink) { onChange(spec.copy(brightness = it)) }
        AdjustRow("Contrast", spec.contrast, -1f..1f, ink) { onChange(spec.copy(contrast = it)) }
        AdjustRow("Saturation", spec.saturation, -1f..1f, ink) { onChange(spec.copy(saturation = it)) }
        AdjustRow("Warmth", spec.warmth, -1f..1f, ink) { onChange(spec.copy(warmth = it)) }
        AdjustRow("Vignette", spec.vignette, 0f..1f, ink) { onChange(spec.copy(vignette = it)) }
        Text(
            text = "Reset adjustments",
            modifier = Modifier
                .padding(vertical = 4.dp)
                .clickable {
                    // Only the five numeric adjustments are zeroed, so the chosen preset stays in
                    // effect.
                    onChange(spec.copy(brightness = 0f, contrast = 0f,
                        saturation = 0f, warmth = 0f, vignette = 0f))
                },
            color = Jx.green,
            fontSize = 13.sp,
            fontWeight = FontWeight.Medium,
        )
    }
}

@Composable
private fun AdjustRow(
    label: String,
    value: Float,
    range: ClosedFloatingPointRange<Float>,
    ink: Color,
    onChange: (Float) -> Unit,
) {
    Row(modifier = Modifier, horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically) {
        Text(label, modifier = Modifier.width(84.dp), color = ink, fontSize = 13.sp)
        Slider(
            value = value,
            onValueChange = { v ->
                val snapped = if (abs(v) < 0.03f) 0f
                else {
                    // 0.01 step
                    ((v * 100).toInt()) / 100f
                }
                onChange(snapped)
            },
            modifier = Modifier.weight(1f),
            valueRange = range,
            colors = SliderDefaults.colors(
                thumbColor = Jx.green,
                activeTrackColor = Jx.green,
            ),
        )
        // The readout shows the value as a whole percentage, truncated toward zero, so -0.5 reads
        // as -50.
        Text(
            text = (value * 100).toInt().toString(),
            modifier = Modifier.width(36.dp),
            color = ink.copy(alpha = 0.7f),
            fontSize = 12.sp,
        )
    }
}
