/*
 * Renders a loan's event history into the enclosing column, one row per event, pairing the event
 * text and optional detail with a relative time on the right.
 */
package com.telriRen.gov.np.workspace

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telriRen.gov.np.ui.theme.PaperColors

// Newest 20 events, one row each.
@Composable
internal fun ColumnScope.loanEventsSection(loan: Loan, colors: PaperColors) {
    // Sorting by ts descending before take(20) keeps the most recent events. Because the sort is
    // stable, events with equal timestamps stay in their list order.
    loan.events.sortedByDescending { it.ts }.take(20).forEach { event ->
        Row(Modifier
            .fillMaxWidth()
            .padding(vertical = 3.dp)) {
            // A blank detail adds nothing; otherwise it follows a dot, so detail "late" appends "
            // · late". weight(1f) gives this text the leftover width beside the time.
            Text(
                eventText(event) + (event.detail.ifBlank { null }?.let { " · $it" } ?: ""),
                color = colors.ink2,
                fontSize = 12.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 2,
                modifier = Modifier.weight(1f),
            )
            Text(relativeEdited(event.ts), color = colors.ink3, fontSize = 11.sp)
        }
    }
}
