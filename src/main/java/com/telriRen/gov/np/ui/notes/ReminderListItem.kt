/*
 * Emits one lazy-list item that shows the given reminders under a Reminders label, one row each
 * with an alarm icon, a summary and a close button. Tapping close launches
 * NotesRepo.deleteReminder in the caller's scope. The composable keeps no state, so a row only
 * disappears when the caller recomposes it with a new list.
 */
package com.telriRen.gov.np.ui.notes

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.outlined.Alarm
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telriRen.gov.np.notes.NotesRepo
import com.telriRen.gov.np.notes.Reminder
import com.telriRen.gov.np.ui.theme.PaperColors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun LazyItemScope.ReminderListItem(
    c: PaperColors,
    mine: List<Reminder>,
    scope: CoroutineScope,
) {
    Spacer(Modifier.height(16.dp))
    SectionLabel(c, "Reminders")
    // All reminders share this single item. An empty list still shows the spacer and the label.
    for (rem in mine) {
        Row(
            modifier = Modifier.padding(vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(Icons.Outlined.Alarm, null, Modifier.size(16.dp), tint = c.green)
            Spacer(Modifier.width(8.dp))
            // With a blank title and repeat "weekly", this gives "Reminder · <formatted due> ·
            // weekly"; with repeat "none", the last part is dropped.
            val label = rem.title.ifBlank { "Reminder" } +
                    " · " + NotesFormat.dateTime(rem.effectiveDue) +
                    if (rem.repeat != "none") " · " + rem.repeat else ""
            // A weight of 1f gives the label the leftover width, which keeps the close icon at the
            // row's end.
            Text(label, Modifier.weight(1f), color = c.ink2, fontSize = 13.sp)
            Icon(
                Icons.Filled.Close,
                "Remove reminder",
                Modifier
                    .size(18.dp)
                    .clickable { scope.launch { NotesRepo.deleteReminder(rem.id) } },
                tint = c.ink3,
            )
        }
    }
}
