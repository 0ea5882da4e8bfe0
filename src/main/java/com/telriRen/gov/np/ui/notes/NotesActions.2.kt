/*
 * Builds the notes screen's dialogs and sheets: an action sheet for a detected action item, a
 * two-step date and time picker, a summarize consent dialog and a settings dialog. The action
 * sheet strips inline markdown from the item and caps it at 300 characters. Contact, copy, share
 * and the external assistant prompts act on that text at once. Reminder, calendar and task open
 * the picker instead, and its chosen millis and repeat key are passed to sendActionItem on a
 * coroutine. The settings switches write each change through to NotesSettings as soon as it is
 * made.
 */
package com.telriRen.gov.np.ui.notes

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AutoAwesome
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.ContentCopy
import androidx.compose.material.icons.outlined.EventNote
import androidx.compose.material.icons.outlined.Notifications
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material.icons.outlined.Share
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TimePicker
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.material3.rememberTimePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telriRen.gov.np.notes.Markdown
import com.telriRen.gov.np.ui.theme.PaperColors
import java.util.Calendar
import java.util.TimeZone
import kotlinx.coroutines.launch

/*
 * Detected action items + summarization. Summarize asks for consent before
 * anything leaves the device.
 */

fun defaultNextSlot(): Long =
    Calendar.getInstance().apply {
        // Adds one hour and then zeroes minutes, seconds and millis, giving the start of the next
        // local hour. For example, 14:37:12 becomes 15:37:12 and then 15:00:00. Near midnight,
        // Calendar.add carries into the next day, so 23:30 becomes 00:00 the following day.
        add(Calendar.HOUR_OF_DAY, 1)
        set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
    }.timeInMillis

// ───── Bottom sheet for a detected action item ─────

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ActionItemSheet(
    c: PaperColors,
    text: String,
    extra: String?,
    myUserId: String,
    showSummary: Boolean,
    onAction: (() -> Unit)?,
    onDismiss: () -> Unit,
    onDone: (String?) -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // A non-null value both shows the picker dialog and records which action kind it is for.
    // Setting it back to null hides the picker.
    var picking by remember { mutableStateOf<ActionKind?>(null) }
    // Changed only through the callbacks handed to sendActionItem and by the summarize row.
    var busy by remember { mutableStateOf(false) }
    var err by remember { mutableStateOf<String?>(null) }
    // Recomputed only when text changes. Every action below receives this stripped, trimmed,
    // 300-character string, never the raw text.
    val clean = remember(text) { Markdown.stripInline(text).trim().take(300) }
    ModalBottomSheet(onDismissRequest = onDismiss, containerColor = c.surface) {
        Column(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp)) {
            Text("“$clean”", color = c.ink, fontSize = 16.sp, fontStyle = FontStyle.Italic, maxLines = 4, overflow = TextOverflow.Ellipsis)
            Text("Use as", color = c.ink3, fontSize = 14.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 14.dp, bottom = 6.dp))
            // Each immediate action calls onAction first, then the bridge, then reports through
            // onDone, then closes the sheet. Share skips the onDone step.
            SheetRow(c, Icons.Outlined.Person, "Contact", "Save as a contact") { onAction?.invoke(); ContactsBridge.insertContact(context, clean); onDone("Contact created"); onDismiss() }
            // These three rows only set picking, so the actual send happens later in the picker's
            // onPicked callback.
            SheetRow(c, Icons.Outlined.Notifications, "Reminder", "Set a time") { picking = ActionKind.Reminder }
            SheetRow(c, Icons.Outlined.EventNote, "Calendar event", "Set a date and time") { picking = ActionKind.Calendar }
            SheetRow(c, Icons.Outlined.CheckCircle, "Task", "Add to your inbox") { picking = ActionKind.Task }
            SheetRow(c, Icons.Outlined.ContentCopy, "Copy", null) { onAction?.invoke(); ClipUtil.copy(context, clean, sensitive = true); onDone("Copied"); onDismiss() }
            SheetRow(c, Icons.Outlined.Share, "Share…", null) { onAction?.invoke(); ContactsBridge.share(context, clean); onDismiss() }
            // The summary entries appear only when the caller passes showSummary, which follows
            // the user's "Machine summaries" setting.
            if (showSummary) {
                SheetRow(c, Icons.Outlined.AutoAwesome, "Summarize…", "Plain-language summary · asks first") {
                    // This row calls onAction, clears any error, marks busy and closes the sheet.
                    // No summary is requested from inside this composable.
                    onAction?.invoke(); busy = true; err = null; onDismiss()
                }
                androidx.compose.foundation.layout.Row(modifier = Modifier.padding(start = 8.dp, top = 2.dp)) {
                    Text("ChatGPT", color = c.green, fontSize = 12.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.clickable {
                        // The prompt is a fixed instruction, then a blank line, then the cleaned
                        // text, handed to the bridge for sending.
                        ContactsBridge.sendToChatGPT(context, "Please make a concise, plain-language summary of the following:\n\n$clean"); onDismiss()
                    })
                    Text("  ·  Claude", color = c.green, fontSize = 12.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.clickable {
                        // Uses the same prompt text but places it on the clipboard, and tells the
                        // user through onDone to paste it.
                        ContactsBridge.sendToClipboard(context, "Please make a concise, plain-language summary of the following:\n\n$clean"); onDone("Copied — paste into Claude"); onDismiss()
                    })
                }
            }
            // Visible only when sendActionItem has reported an error through its callback.
            err?.let { Text(it, color = c.ink, fontSize = 13.sp, modifier = Modifier.padding(start = 8.dp, top = 8.dp)) }
            Spacer(Modifier.size(24.dp))
        }
    }
    // The picker is composed beside the sheet rather than inside it. The title depends on the
    // action kind, and repeat choices appear only for reminders. On Set, picking is cleared first
    // so the dialog closes. Then sendActionItem runs in the remembered scope with the cleaned
    // text, kind, millis, repeat key, extra and user id, and updates err and busy through the two
    // lambdas.
    picking?.let { kind ->
        DateTimePickerDialog(
            c = c,
            title = when (kind) {
                ActionKind.Reminder -> "Remind me at"
                ActionKind.Calendar -> "Calendar start"
                ActionKind.Task -> "Task due"
            },
            showRepeat = kind == ActionKind.Reminder,
            onDismiss = { picking = null },
            onPicked = { millis, repeat ->
                picking = null; busy = true; err = null
                scope.launch { sendActionItem(clean, kind, millis, repeat, extra, context, myUserId, onDone, { err = it }, { busy = it }) }
            },
        )
    }
}

// ───── Date → time + repeat picker (one flow for all action kinds) ─────

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DateTimePickerDialog(
    c: PaperColors,
    title: String,
    showRepeat: Boolean,
    initialMillis: Long = defaultNextSlot(),
    onDismiss: () -> Unit,
    onPicked: (Long, String) -> Unit,
) {
    // Step 0 shows the date dialog and step 1 the time and repeat dialog. Going Back only resets
    // this value, so the date, time and repeat choices survive.
    var step by remember { mutableIntStateOf(0) } // 0=date, 1=time+repeat
    // Remembered, so a later recomposition with a fresh default initialMillis does not move the
    // starting point.
    val cal = remember { Calendar.getInstance().apply { timeInMillis = initialMillis } }
    // The date picker works on UTC midnight of the selected day
    val utcDay = remember {
        // clear() drops every time field, so this is UTC midnight of the local calendar day.
        // Converting the raw local millis instead could land on the neighbouring UTC day when the
        // local zone is offset from UTC.
        Calendar.getInstance(TimeZone.getTimeZone("UTC")).apply {
            clear()
            set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH))
        }.timeInMillis
    }
    val dateState = rememberDatePickerState(initialSelectedDateMillis = utcDay)
    // Starts from the hour and minute of initialMillis, shown in 12-hour form.
    val timeState = rememberTimePickerState(initialHour = cal.get(Calendar.HOUR_OF_DAY), initialMinute = cal.get(Calendar.MINUTE), is24Hour = false)
    // Holds one of the keys none, daily, weekly or monthly. When showRepeat is false it stays
    // none, so non-reminder kinds always receive "none".
    var repeat by remember { mutableStateOf("none") }
    if (step == 0) {
        // Next only advances the step. The date state stays remembered for the second dialog.
        DatePickerDialog(
            onDismissRequest = onDismiss,
            confirmButton = { TextButton(onClick = { step = 1 }) { Text("Next") } },
            dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
        ) {
            DatePicker(state = dateState, title = { Text(title, modifier = Modifier.padding(horizontal = 24.dp, vertical = 8.dp)) })
        }
    } else {
        // Set reads the selected day in UTC, falling back to utcDay if nothing is selected. It
        // then rebuilds that year, month and day in the local zone at the chosen hour and minute,
        // with seconds and millis set to zero.
        AlertDialog(
            onDismissRequest = onDismiss,
            confirmButton = {
                TextButton(onClick = {
                    val sel = Calendar.getInstance(TimeZone.getTimeZone("UTC")).apply { timeInMillis = dateState.selectedDateMillis ?: utcDay }
                    val out = Calendar.getInstance().apply {
                        set(sel.get(Calendar.YEAR), sel.get(Calendar.MONTH), sel.get(Calendar.DAY_OF_MONTH), timeState.hour, timeState.minute, 0)
                        set(Calendar.MILLISECOND, 0)
                    }
                    onPicked(out.timeInMillis, repeat)
                }) { Text("Set") }
            },
            dismissButton = { TextButton(onClick = { step = 0 }) { Text("Back") } },
            title = { Text(title) },
            text = {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    TimePicker(state = timeState)
                    if (showRepeat) {
                        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                            // The first value of each pair is the key passed to onPicked, and the
                            // second is the chip label.
                            for ((k, lbl) in listOf("none" to "Once", "daily" to "Daily", "weekly" to "Weekly", "monthly" to "Monthly")) {
                                // Selecting a chip replaces the previous key, so exactly one
                                // repeat option is active at a time.
                                PaperChip(c, lbl, repeat == k) { repeat = k }
                            }
                        }
                    }
                }
            },
            containerColor = c.surface,
        )
    }
}

// ───── Summarize consent ─────

@Composable
fun SummaryConsentDialog(c: PaperColors, onDismiss: () -> Unit, onAgree: () -> Unit) {
    // Continue calls onAgree, while Cancel or tapping outside calls onDismiss. What happens after
    // agreement is decided by the caller.
    AlertDialog(
        onDismissRequest = onDismiss,
        icon = { Icon(Icons.Outlined.AutoAwesome, null, tint = c.green) },
        title = { Text("Summarize with AI") },
        text = { Text("This note will be sent to a third-party AI provider (nerq.ai) to make a plain-language summary. It only happens when you tap Summarize, and nothing else leaves your device. You'll see the result before you keep it, and you can delete it just as easily. You can also skip this and summarize with your own ChatGPT or Claude below.") },
        confirmButton = { TextButton(onClick = onAgree) { Text("Continue") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
        containerColor = c.surface,
    )
}

// ───── Settings ─────

@Composable
fun NotesSettingsDialog(c: PaperColors, onDismiss: () -> Unit) {
    val ctx = LocalContext.current
    // Both flags are read from NotesSettings once, when the dialog is first composed. They are not
    // re-read while it stays open.
    var summaries by remember { mutableStateOf(NotesSettings.summariesEnabled(ctx)) }
    var lockTitle by remember { mutableStateOf(NotesSettings.titleOnLockScreen(ctx)) }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { Text("Done") } },
        title = { Text("Notes settings") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                // Updates the local state so the switch redraws, then persists immediately.
                // Closing with Done saves nothing extra.
                SettingSwitch(c, "Machine summaries", "Adds a Summarize option. You're asked every time before a note is sent.", summaries) {
                    summaries = it; NotesSettings.setSummaries(ctx, it)
                }
                // The same write-through pattern applies to whether reminder titles are included
                // for lock-screen notifications.
                SettingSwitch(c, "Show reminder titles on the lock screen", "Off: reminders just say \"Reminder\". On: the title is sent to the server so it can appear in the notification.", lockTitle) {
                    lockTitle = it; NotesSettings.setTitleOnLockScreen(ctx, it)
                }
            }
        },
        containerColor = c.surface,
    )
}

/**
 * The text column takes weight 1, so the switch stays at the right edge and long subtitles wrap
 * instead of pushing it off.
 */
@Composable
private fun SettingSwitch(c: PaperColors, title: String, sub: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    androidx.compose.foundation.layout.Row(verticalAlignment = Alignment.CenterVertically) {
        Column(modifier = Modifier.weight(1f)) {
            androidx.compose.material3.Text(title, color = c.ink, fontSize = 15.sp)
            androidx.compose.material3.Text(sub, color = c.ink3, fontSize = 12.sp)
        }
        Spacer(Modifier.width(8.dp))
        androidx.compose.material3.Switch(
            checked, onChange,
            colors = androidx.compose.material3.SwitchDefaults.colors(checkedTrackColor = c.green),
        )
    }
}

/**
 * The whole row is the click target, padding included. A null subtitle leaves a single-line row.
 */
@Composable
internal fun SheetRow(c: PaperColors, icon: ImageVector, title: String, subtitle: String? = null, onClick: () -> Unit) {
    androidx.compose.foundation.layout.Row(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 8.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(icon, null, tint = c.green, modifier = Modifier.size(22.dp))
        Spacer(Modifier.width(14.dp))
        Column {
            Text(title, color = c.ink, fontSize = 15.sp)
            if (subtitle != null) Text(subtitle, color = c.ink3, fontSize = 12.sp)
        }
    }
}
