/*
 * Draws two Canvas charts with tap-to-focus: a donut of category amounts with a legend, and a bar
 * chart with one bar per day. Donut first passes its slices through fold. A tap on an arc, found
 * by its angle from the center, or a tap on a legend row toggles one shared hover key. That key
 * dims the other slices and switches the center readout. DailyBars scales bars against a
 * rounded-up maximum from niceMax and maps taps to day slots using the same left padding as
 * drawing. It shows the tapped day's value above the canvas, and its axis labels are placed with
 * drawAxisText.
 */
package com.telriRen.gov.np.workspace

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telriRen.gov.np.core.nl
import com.telriRen.gov.np.ui.theme.paper
import kotlin.math.atan2
import kotlin.math.floor
import kotlin.math.log10
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.roundToInt

/**
 * Canvas-drawn donut and daily bar charts with tap-to-focus.
 */

private const val TOP = 5

/** Keep the biggest [TOP] non-zero slices and fold the rest into "other". */
private fun fold(slices: List<Slice>): List<Slice> {
    // Zero and negative amounts are dropped, so a list with no positive slice folds to an empty
    // list.
    val sorted = slices.filter { it.paisa > 0 }.sortedByDescending { it.paisa }
    // Up to TOP + 1 slices are kept as they are, since folding would only replace the sixth slice
    // with an "other" of the same size; with 7 slices, the last 2 are summed.
    if (sorted.size <= TOP + 1) return sorted
    val tail = sorted.drop(TOP).sumOf { it.paisa }
    val head = sorted.take(TOP)
    // If a top slice already has the key "other", the tail is added to it rather than appending a
    // second "other", because hover and the legend look slices up by key.
    val other = head.firstOrNull { it.key == "other" }
    return if (other != null) {
        // The identity check means only that one instance gets the tail amount.
        head.map { if (it === other) it.copy(paisa = it.paisa + tail) else it }
    } else head + Slice("other", tail)
}

@Composable
fun Donut(
    slices: List<Slice>,
    label: String,
    fmt: (Long) -> String,
    catLabel: (String) -> String,
    centerTitle: String,
) {
    val p = paper()
    // The fold is redone only when the slices argument changes.
    val data = remember(slices) { fold(slices) }
    val total = data.sumOf { it.paisa }
    // The key of the focused slice, or null for none; both the arc taps and the legend rows toggle
    // it.
    var hover by remember { mutableStateOf<String?>(null) }
    // This is null when nothing is focused or the focused key is no longer in the folded data, and
    // the center then shows the title and total.
    val shown = data.firstOrNull { it.key == hover }
    Row(
        Modifier.fillMaxWidth().semantics { contentDescription = label },
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(Modifier.size(132.dp), contentAlignment = Alignment.Center) {
            Canvas(
                Modifier
                    .fillMaxSize()
                    .pointerInput(data) {
                        detectTapGestures { o ->
                            val cx = size.width / 2f
                            val cy = size.height / 2f
                            // Screen y grows downward, so atan2 gives a clockwise angle from 3
                            // o'clock in radians.
                            val a = atan2(o.y - cy, o.x - cx)
                            // Adding 90° makes 0 point to 12 o'clock, matching the drawing's start
                            // at -90°; a tap straight above the center gives -90 + 90 = 0, and a
                            // tap to the left gives 180 + 90 = 270.
                            var ang = (a * 180.0 / Math.PI) + 90.0
                            // The upper-left quadrant yields -90..0 here, which wraps to 270..360.
                            if (ang < 0) ang += 360.0
                            var acc = 0.0
                            var hit: String? = null
                            // Slices are walked in drawing order with full sweeps, ignoring the
                            // drawn gap. Distance from the center is not checked, so taps inside
                            // the hole also select by angle.
                            for (s in data) {
                                val sweep = if (total > 0) (s.paisa.toDouble() / total) * 360.0 else 0.0
                                if (ang >= acc && ang < acc + sweep) { hit = s.key; break }
                                acc += sweep
                            }
                            // Tapping the focused slice again clears the focus, as does a tap that
                            // hits no slice.
                            hover = if (hover == hit) null else hit
                        }
                    },
            ) {
                // For a 132 dp box the ring is about 17 dp thick.
                val w = size.minDimension * 0.13f // stroke width
                val half = w / 2f
                val topLeft = Offset(half, half)
                // The arc is inset by half the stroke on every side, so the stroke stays inside
                // the canvas.
                val arcSize = Size(size.width - w, size.height - w)
                // An empty folded list has total 0 and is drawn as a plain full ring.
                if (total == 0L) {
                    drawArc(
                        color = p.border,
                        startAngle = 0f,
                        sweepAngle = 360f,
                        useCenter = false,
                        topLeft = topLeft,
                        size = arcSize,
                        style = Stroke(width = w),
                    )
                } else {
                    // A 1.6° gap is split half before and half after each arc; a single slice gets
                    // no gap, so its ring closes.
                    val gap = if (data.size > 1) 1.6f else 0f
                    var start = -90f
                    data.forEach { s ->
                        val frac = s.paisa.toFloat() / total.toFloat()
                        val sweep = frac * 360f
                        val base = Categories.of(s.key).color
                        val dim = hover != null && hover != s.key
                        // The drawn sweep is at least 0.5°, so a 0.2% slice (0.72° - 1.6° < 0)
                        // still shows.
                        drawArc(
                            color = base.copy(alpha = if (dim) 0.35f else 1f),
                            startAngle = start + gap / 2f,
                            sweepAngle = max(0.5f, sweep - gap),
                            useCenter = false,
                            topLeft = topLeft,
                            size = arcSize,
                            style = Stroke(width = w),
                        )
                        // Start advances by the full sweep, not the drawn one, so arcs line up
                        // with the tap angles.
                        start += sweep
                    }
                }
            }
            // The padding keeps the center text inside the ring's hole.
            Column(
                Modifier.padding(horizontal = 24.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(
                    shown?.let { catLabel(it.key) } ?: centerTitle,
                    color = p.ink3,
                    fontSize = 11.sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
                Text(
                    fmt(shown?.paisa ?: total),
                    color = p.ink,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                )
            }
        }
        Spacer(Modifier.width(12.dp))
        Column(
            Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            if (data.isEmpty()) {
                Text(
                    nl("No data this month", "यो महिना डाटा छैन"),
                    color = p.ink3, fontSize = 12.sp,
                )
            }
            data.forEach { s ->
                val dim = hover != null && hover != s.key
                Row(
                    Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(6.dp))
                        .clickable { hover = if (hover == s.key) null else s.key }
                        .alpha(if (dim) 0.45f else 1f)
                        .padding(vertical = 2.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Swatch(Categories.of(s.key).color)
                    Spacer(Modifier.width(6.dp))
                    Text(
                        catLabel(s.key),
                        modifier = Modifier.weight(1f),
                        color = p.ink2, fontSize = 12.sp,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                    )
                    Text(fmt(s.paisa), color = p.ink, fontSize = 12.sp, fontWeight = FontWeight.Medium)
                    Spacer(Modifier.width(6.dp))
                    // Each percentage is rounded on its own, so three equal slices show 33% each
                    // and the total shows 99%.
                    val pct = if (total > 0) ((s.paisa * 100.0) / total).roundToInt() else 0
                    Text("$pct%", modifier = Modifier.widthIn(min = 30.dp), color = p.ink3, fontSize = 11.sp)
                }
            }
        }
    }
}

/**
 * Rounds up to 1, 2 or 5 times a power of ten: 3,400 gives power 1,000 and fraction 3.4, so 5,000;
 * 2,000 stays 2,000; zero or negative values give 1, so yMax is never 0.
 */
private fun niceMax(v: Long): Long {
    val n = max(1.0, v.toDouble())
    val pow = 10.0.pow(floor(log10(n)))
    val frac = n / pow
    val r = when {
        frac <= 1 -> 1.0
        frac <= 2 -> 2.0
        frac <= 5 -> 5.0
        else -> 10.0
    }
    return (r * pow).toLong()
}

@Composable
fun DailyBars(
    values: List<Long>,
    month: String,
    label: String,
    fmt: (Long) -> String,
    compact: (Long) -> String,
    markDay: Int?,
    barColor: Color,
) {
    val p = paper()
    val measurer = rememberTextMeasurer()
    // The focus is keyed on values, so a new series starts with no bar focused.
    var hover by remember(values) { mutableStateOf<Int?>(null) }
    // An empty series still lays out 30 day slots.
    val n = if (values.isEmpty()) 30 else values.size
    // An empty series has a max of 0, so niceMax gives a y range of 0..1.
    val maxVal = values.maxOrNull() ?: 0L
    val yMax = niceMax(maxVal)
    val labelStyle = TextStyle(color = p.ink3, fontSize = 10.sp)

    Column(
        Modifier.fillMaxWidth().semantics { contentDescription = label },
        horizontalAlignment = Alignment.Start,
    ) {
        // hover readout (height reserved so it doesn't jump)
        Box(Modifier.fillMaxWidth().height(18.dp), contentAlignment = Alignment.TopStart) {
            val h = hover
            // An empty series still has 30 tap slots, so the index is checked against the real
            // values.
            if (h != null && h < values.size) {
                // The day is 1-based and zero-padded, so index 4 shows as "$month-05".
                val day = (h + 1).toString().padStart(2, '0')
                Text(
                    "${fmt(values[h])} · $month-$day",
                    color = p.ink, fontSize = 12.sp, fontWeight = FontWeight.Medium,
                )
            }
        }
        Canvas(
            Modifier
                .fillMaxWidth()
                .height(140.dp)
                .pointerInput(values) {
                    // padL must match the drawing's 34 dp, or taps land on the wrong bar. With
                    // width 334 px and padL 34 px, a 30-day slot is 10 px, and x = 129 gives
                    // floor(9.5) = 9, which is day 10.
                    detectTapGestures { o ->
                        val padL = 34.dp.toPx()
                        val innerW = size.width - padL
                        val slot = innerW / n
                        val idx = floor((o.x - padL) / slot).toInt()
                        // Taps left of the plot give a negative index and clear the focus, as does
                        // tapping the focused bar again.
                        hover = if (idx !in 0 until n || idx == hover) null else idx
                    }
                },
        ) {
            val padL = 34.dp.toPx()
            val padB = 18.dp.toPx()
            val padT = 8.dp.toPx()
            val W = size.width
            val H = size.height
            val innerW = W - padL
            val innerH = H - padT - padB
            val slot = innerW / n

            // 0 maps to the baseline H - padB and yMax maps to padT; yMax is never 0, so the
            // division is defined.
            fun yOf(v: Double) = padT + innerH * (1 - v / yMax)

            // grid + y-axis labels (3 ticks)
            listOf(0.0, 0.5, 1.0).forEach { t ->
                val v = yMax * t
                // Gridlines are drawn at 0, half and full yMax, with labels ending 4 dp left of
                // the plot and centered on each line.
                val y = yOf(v).toFloat()
                drawLine(p.border, Offset(padL, y), Offset(W, y), strokeWidth = 1f)
                drawAxisText(this, measurer, compact(v.toLong()), Offset(padL - 4.dp.toPx(), y),
                    labelStyle, alignEnd = true)
            }
            // bars + marker dot
            values.forEachIndexed { i, v ->
                val bw = max(2f, slot - 2f)
                // Each bar leaves 1 px on each side of its slot and is at least 2 px wide.
                val x = padL + i * slot + 1f
                val barTop = yOf(v.toDouble()).toFloat()
                // Bars are measured up from the baseline; zero values give zero height and are
                // skipped.
                val barH = max(0f, (H - padB) - barTop)
                if (barH > 0f) {
                    val dim = hover != null && hover != i
                    // The corner radius is capped at half the bar width so narrow bars keep a
                    // valid shape.
                    drawRoundRect(
                        color = barColor.copy(alpha = if (dim) 0.45f else 1f),
                        topLeft = Offset(x, barTop),
                        size = Size(bw, barH),
                        cornerRadius = CornerRadius(min(3.dp.toPx(), bw / 2)),
                    )
                }
                // markDay is 1-based; its dot sits in the bottom padding under the bar's center.
                // The day labels that follow are centered on slot (day - 0.5) and bottom-aligned.
                if (markDay != null && markDay == i + 1) {
                    drawCircle(p.ink3, 1.8.dp.toPx(), Offset(x + bw / 2, H - padB + 5.dp.toPx()))
                }
            }
            // x-axis day labels
            listOf(1, 10, 20, n).forEach { day ->
                drawAxisText(this, measurer, day.toString(),
                    Offset(padL + (day - 0.5f) * slot, H - 2.dp.toPx()),
                    labelStyle, center = true, bottom = true)
            }
        }
    }
}

/**
 * The anchor marks the right edge when alignEnd is set, the horizontal center when center is set,
 * and the left edge otherwise. alignEnd wins over center.
 */
private fun drawAxisText(
    scope: DrawScope,
    measurer: TextMeasurer,
    text: String,
    at: Offset,
    style: TextStyle,
    alignEnd: Boolean = false,
    center: Boolean = false,
    bottom: Boolean = false,
) {
    val layout = measurer.measure(text, style)
    val x = when {
        alignEnd -> at.x - layout.size.width
        center -> at.x - layout.size.width / 2f
        else -> at.x
    }
    // With bottom set, the text's bottom edge sits on the anchor; otherwise the text is centered
    // vertically on it.
    val y = if (bottom) at.y - layout.size.height else at.y - layout.size.height / 2f
    // Negative positions are clamped to 0, so labels near the left or top edge, such as the yMax
    // tick at padT, are pushed inside the canvas.
    scope.drawText(layout, topLeft = Offset(max(0f, x), max(0f, y)))
}
