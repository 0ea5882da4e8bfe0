/*
 * Emits a lazy-list item holding a small muted hint about long-pressing a line, set between two
 * fixed spacers.
 */
package com.telriRen.gov.np.ui.notes

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telriRen.gov.np.ui.theme.PaperColors

@Composable
internal fun LazyItemScope.ReminderHintItem(
    c: PaperColors,
) {
    // A 24 dp gap above the hint and a larger 60 dp gap below it.
    Spacer(Modifier.height(24.dp))
    Text("Long-press a line to make it a reminder, calendar entry or task.", color = c.ink3, fontSize = 12.sp)
    Spacer(Modifier.height(60.dp))
}
