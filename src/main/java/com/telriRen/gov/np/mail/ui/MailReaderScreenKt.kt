/*
 * Draws one timeline row: a 56dp column holding a 24dp circular marker with a label or menu icon,
 * a vertical rail painted behind the row through the marker's centre, and the caller's content
 * filling the remaining width. The rail is cut short at the first and last entries, so stacked
 * rows join into one continuous line that starts and ends at a dot. snippetOf reduces a message to
 * a one-line preview of at most 100 characters plus an ellipsis.
 */
package com.telriRen.gov.np.mail.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telriRen.gov.np.mail.MailHtml
import com.telriRen.gov.np.mail.MailMessage
import com.telriRen.gov.np.ui.theme.paper

/*
 * Part of the reader screen's file: it draws the vertical timeline rail
 * beside a message entry, with an optional label or menu icon, and a
 * helper that builds a short plain-text snippet from a message.
 */

@Composable
fun TimelineRail(
    label: String?,
    isFirst: Boolean,
    isLast: Boolean,
    content: @Composable () -> Unit,
) {
    val colors = paper()
    // 28dp is half the 56dp marker column, so the rail runs through the centre of the
    // TopCenter-aligned dot. Changing either width without the other misaligns them.
    val dotCenterFromStartDp = 28.dp
    val cardTopPadding = 14.dp
    val stripColor = colors.border

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .drawBehind {
                val xPx = dotCenterFromStartDp.toPx()
                // Vertical centre of the 24dp dot below the top padding
                val lineTopPx = cardTopPadding.toPx() + 12.dp.toPx()
                // The first row starts the rail at its dot, 14+12=26dp down. Other rows start at
                // the top so they join the row above.
                val fromY = if (isFirst) lineTopPx else 0f
                val toY = if (isLast) lineTopPx else size.height
                // A row that is both first and last has both ends at 26dp, so no line is drawn.
                if (toY > fromY) {
                    drawLine(
                        color = stripColor,
                        start = Offset(xPx, fromY),
                        end = Offset(xPx, toY),
                        strokeWidth = 2.dp.toPx(),
                    )
                }
            },
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        Box(
            modifier = Modifier
                .width(56.dp)
                .padding(top = cardTopPadding),
            contentAlignment = Alignment.TopCenter,
        ) {
            Box(
                modifier = Modifier
                    .size(24.dp)
                    .clip(CircleShape)
                    .background(colors.surface2)
                    .border(1.dp, colors.border, CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                // A null label shows the menu icon instead. A long label is cut to one line inside
                // the 24dp circle.
                if (label != null) {
                    Text(
                        text = label,
                        color = colors.ink2,
                        fontSize = 11.sp,
                        fontWeight = FontWeight.SemiBold,
                        maxLines = 1,
                    )
                } else {
                    Icon(
                        imageVector = Icons.Filled.MoreVert,
                        contentDescription = null,
                        modifier = Modifier.size(14.dp),
                        tint = colors.ink3,
                    )
                }
            }
        }
        // weight(1f) gives the content all the width left after the 56dp column.
        Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
            content()
        }
    }
}

internal fun snippetOf(m: MailMessage): String {
    // A blank preview falls back to text, then to the HTML converted to text, then to an empty
    // string.
    val raw = when {
        m.preview.isNotBlank() -> m.preview
        else -> m.text ?: m.html?.let { MailHtml.htmlToText(it) } ?: ""
    }
    val cleaned = raw.replace(Regex("\\s+"), " ").trim()
    // Runs of whitespace, including newlines, became single spaces above. For example, a
    // 150-character result keeps its first 100 characters, drops trailing spaces and gains "…".
    return if (cleaned.length > 100) cleaned.take(100).trimEnd() + "…" else cleaned
}
