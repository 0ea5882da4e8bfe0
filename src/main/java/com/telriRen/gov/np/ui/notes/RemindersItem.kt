/*
 * Shows the Reminders section of a lazy list: a label, then a placeholder line when nothing is
 * due, or a card with one row per reminder. Each row's icon, colours and time text depend on
 * whether the reminder is overdue against the caller's `now`. Tapping a row opens its linked note.
 * Its two buttons start repository calls in the caller's scope.
 */
package com.telriRen.gov.np.ui.notes

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.outlined.Alarm
import androidx.compose.material.icons.outlined.Snooze
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.telriRen.gov.np.Router
import com.telriRen.gov.np.Screen
import com.telriRen.gov.np.notes.NotesRepo
import com.telriRen.gov.np.notes.Reminder
import com.telriRen.gov.np.ui.theme.PaperColors

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Today's reminders block: each due/overdue reminder. Tapping one
 * jumps to its linked note when it has one; the check deletes it, Snooze puts it off.
 */
@Composable
internal fun LazyItemScope.RemindersItem(
    c: PaperColors,
    dueReminders: List<Reminder>,
    router: Router,
    now: Long,
    scope: CoroutineScope,
) {
    SectionLabel(c, "Reminders")
    Spacer(Modifier.height(6.dp))
    // An empty list shows the placeholder text and no card.
    if (dueReminders.isEmpty()) {
        Quiet(c, "Nothing due today")
    } else {
        PaperCard(c) {
            // Dividers go only before rows after the first, so three reminders get two dividers.
            dueReminders.forEachIndexed { idx, r ->
                if (idx > 0) HorizontalDivider(
                    Modifier.padding(vertical = 8.dp),
                    color = c.border
                )
                // Overdue needs the due time strictly before `now`. With now 1000, a due time of
                // 999 is overdue, shown in the danger colour with the "Overdue · " prefix, while a
                // due time of exactly 1000 is not.
                val overdue = r.effectiveDue < now
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable {
                            // Read once into a local so the null check and the call use the same
                            // value.
                            val linkedNoteId = r.linkedNoteId
                            if (linkedNoteId != null) {
                                // Today is recorded as the return screen before the note is
                                // opened. A reminder with no linked note does nothing when tapped.
                                router.notesReturn = Screen.Today
                                router.openNote(linkedNoteId)
                            }
                        },
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(
                        Icons.Outlined.Alarm, null,
                        tint = if (overdue) c.danger else c.green,
                        modifier = Modifier.size(18.dp)
                    )
                    Spacer(Modifier.width(10.dp))
                    // The weight gives the text column the leftover width, which keeps both
                    // buttons at the row's end.
                    Column(Modifier.weight(1f)) {
                        // A blank title shows as "Reminder" and is cut with an ellipsis after two
                        // lines.
                        Text(
                            r.title.ifBlank { "Reminder" },
                            color = c.ink,
                            fontSize = 15.sp,
                            maxLines = 2,
                            overflow = TextOverflow.Ellipsis
                        )
                        Text(
                            (if (overdue) "Overdue · " else "") + NotesFormat.time(
                                r.effectiveDue
                            ),
                            color = if (overdue) c.danger else c.ink3,
                            fontSize = 12.sp
                        )
                    }
                    // Nothing here removes the row. It changes only when the caller passes a new
                    // list, and the coroutine stops if the caller's scope is cancelled.
                    IconButton(onClick = {
        scope.launch { NotesRepo.deleteReminder(r.id) }
    }) {
                        Icon(Icons.Filled.Check, contentDescription = "Done", tint = c.ink3)
                    }
                    // Snooze puts it off a day: it leaves Today and its alarm rings then.
                    IconButton(onClick = { scope.launch { NotesRepo.snoozeReminder(r.id, 24 * 60) } }) {
                        Icon(Icons.Outlined.Snooze, contentDescription = "Snooze", tint = c.ink3)
                    }
                }
            }
        }
    }
}
