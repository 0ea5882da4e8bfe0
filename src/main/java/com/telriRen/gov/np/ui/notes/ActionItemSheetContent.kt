/*
 * Draws the sheet body for one note line: the line's text, a divider, then a row for each action.
 * The reminder, calendar and task rows do no work themselves; they only write an ActionKind into
 * picking, which the holder of that state reads. Toggling and copying act at once and close the
 * sheet through onDismiss or onDone. The busy and err states are only read here, so the progress
 * bar and error text follow whatever the caller sets.
 */
package com.telriRen.gov.np.ui.notes

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Alarm
import androidx.compose.material.icons.outlined.CheckBox
import androidx.compose.material.icons.outlined.ContentCopy
import androidx.compose.material.icons.outlined.Event
import androidx.compose.material.icons.outlined.TaskAlt
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telriRen.gov.np.ui.theme.PaperColors

/**
 * The sheet of actions for one line of a note. The line is shown first.
 * Reminder, calendar entry and task each open the date/time picker first.
 */
internal class ActionItemSheetContent(
    private val colors: PaperColors,
    private val clean: String,
    private val isCheck: Boolean,
    private val onToggleCheck: (() -> Unit)?,
    private val onDismiss: () -> Unit,
    private val onDone: (String) -> Unit,
    private val ctx: Context,
    private val busy: MutableState<Boolean>,
    private val err: MutableState<String?>,
    private val picking: MutableState<ActionKind?>,
) {
    /**
     * Content is an extension on ColumnScope, so it can only be called from inside a Column's
     * content lambda.
     */
    @Composable
    fun ColumnScope.Content() {
            Column(
                Modifier
                    .padding(horizontal = 16.dp)
                    .padding(bottom = 24.dp),
            ) {
                // The line itself, so you can see what you're acting on.
                Text(
                    clean.ifBlank { "This line" },
                    color = colors.ink,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Medium,
                    maxLines = 3,
                    modifier = Modifier.padding(horizontal = 8.dp, vertical = 6.dp),
                    overflow = TextOverflow.Ellipsis,
                )
                // The divider separates the previewed line from the action rows.
                HorizontalDivider(Modifier.padding(vertical = 6.dp), color = colors.border)

                // Tapping sets picking to Reminder. Nothing is scheduled until that value is
                // handled elsewhere.
                SheetRow(
                    c = colors,
                    icon = Icons.Outlined.Alarm,
                    title = "Remind me",
                    onClick = {
                        picking.value = ActionKind.Reminder
                    },
                    subtitle = "A notification at the time you pick",
                )
                // Sets picking to Calendar only. The time is chosen later, not in this row.
                SheetRow(
                    c = colors,
                    icon = Icons.Outlined.Event,
                    title = "Add to calendar",
                    onClick = {
                        picking.value = ActionKind.Calendar
                    },
                    subtitle = "A 30-minute block in your calendar",
                )
                // Sets picking to Task only. As with the rows above, a second tap just writes the
                // same value again.
                SheetRow(
                    c = colors,
                    icon = Icons.Outlined.TaskAlt,
                    title = "Create a task",
                    onClick = {
                        picking.value = ActionKind.Task
                    },
                    subtitle = "Assigned to you, with a due date",
                )
                // Both conditions must hold. Because onToggleCheck is a private val, the null
                // check lets Kotlin smart-cast it so it can be called below.
                if (isCheck && onToggleCheck != null) {
                    // onToggleCheck runs before onDismiss, so the toggle is issued before the
                    // sheet closes.
                    SheetRow(
                        c = colors,
                        icon = Icons.Outlined.CheckBox,
                        title = "Mark done / not done",
                        onClick = {
                            onToggleCheck()
                            onDismiss()
                        },
                    )
                }
                // Copies clean, not the placeholder text. If getSystemService returns null, the
                // safe call skips setting the clip, but onDone("Copied") still runs.
                SheetRow(
                    c = colors,
                    icon = Icons.Outlined.ContentCopy,
                    title = "Copy text",
                    onClick = {
                        val cm = ctx.getSystemService(ClipboardManager::class.java)
                        cm?.setPrimaryClip(ClipData.newPlainText("Note", clean))
                        onDone("Copied")
                    },
                )

                // busy.value is read during composition, so the bar appears or disappears whenever
                // the owner changes busy.
                if (busy.value) {
                    LinearProgressIndicator(
                        Modifier
                            .fillMaxWidth()
                            .padding(top = 8.dp),
                        color = colors.green,
                    )
                }
                // The error text is shown only while err holds a non-null message.
                err.value?.let {
                    Text(
                        it,
                        color = colors.danger,
                        fontSize = 13.sp,
                        modifier = Modifier.padding(8.dp),
                    )
                }
            }
    }
}
