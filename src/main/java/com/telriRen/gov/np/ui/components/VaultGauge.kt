/*
 * Draws two small Compose indicators: a ring gauge that fills clockwise from the top with the used
 * share of storage, colored by threshold and labeled with a percent and a size string, and a
 * vertical strip with one dot per timestamp placed by its age. The size string comes from the
 * private formatter at the end, which uses 1024-based units.
 */
package com.telriRen.gov.np.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.telriRen.gov.np.ui.theme.Tokens

@Composable
fun StorageGauge(usedBytes: Long, totalBytes: Long, sizeDp: Int = 86) {
    // A total of zero or less gives 0; the ratio is capped at 1.0 so the arc never passes a full
    // circle, e.g. 900 of 1000 bytes gives 0.9.
    val pct = if (totalBytes > 0) (usedBytes.toDouble() / totalBytes).coerceAtMost(1.0) else 0.0
    // The checks use strict less-than, so exactly 0.9 takes the last color.
    val color = when { pct < 0.7 -> Color(0xFF5DCAA5); pct < 0.9 -> Color(0xFFF1B533); else -> Color(0xFF8B0000) }
    Box(Modifier.size(sizeDp.dp).wrapContentSize(Alignment.Center), contentAlignment = Alignment.Center) {
        Canvas(Modifier.size(sizeDp.dp)) {
            val stroke = 8f
            // track
            drawArc(color = Color(0xFF2A2724), startAngle = 0f, sweepAngle = 360f, useCenter = false,
                    style = Stroke(width = stroke))
            drawArc(color = color, startAngle = -90f, sweepAngle = (360f * pct).toFloat(), useCenter = false,
                    style = Stroke(width = stroke, cap = StrokeCap.Round))
        }
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Text("${(pct * 100).toInt()}%", color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
            Text(human(usedBytes), color = Color(0xFF7A7770), fontSize = 9.sp)
        }
    }
}

@Composable
fun VaultTimeline(timestampsMs: List<Long>, width: Int = 22, height: Int = 86) {
    Canvas(Modifier.size(width.dp, height.dp)) {
        if (timestampsMs.isEmpty()) return@Canvas
        val now = System.currentTimeMillis().toDouble()
        // The span runs from the oldest timestamp to now and is at least 1 ms, so the division
        // cannot be by zero.
        val max = maxOf(1.0, now - timestampsMs.min())
        val x = size.width / 2f
        drawLine(Color(0xFF2A2724), Offset(x, 4f), Offset(x, size.height - 4f), strokeWidth = 1f)
        timestampsMs.forEach { t ->
            val y = (((now - t) / max) * (size.height - 8f)).toFloat() + 4f
            drawCircle(Color(0xFF378ADD), radius = 3f, center = Offset(x, y))
        }
    }
}

private fun human(b: Long): String = when {
    b >= 1024L * 1024 * 1024 -> "%.1f GB".format(b / (1024.0 * 1024 * 1024))
    b >= 1024L * 1024 -> "%.0f MB".format(b / (1024.0 * 1024))
    // Whole units are rounded, so 1536 bytes gives 1.5, which prints as "2 KB".
    b >= 1024L -> "%.0f KB".format(b / 1024.0)
    else -> "$b B"
}
