/*
 * Draws the note editor's toolbar actions: a pin toggle, an edit toggle and an overflow dropdown.
 * Each action only flips a MutableState that the caller owns, and the caller reacts by changing
 * modes or opening dialogs. All menu items set menu to false before raising their own flag, so the
 * dropdown closes as the chosen dialog opens. Two items appear only under conditions that are
 * re-checked on each recomposition.
 */
package com.telriRen.gov.np.ui.notes

import android.content.Context
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.PushPin
import androidx.compose.material.icons.outlined.AutoAwesome
import androidx.compose.material.icons.outlined.DeleteOutline
import androidx.compose.material.icons.outlined.Description
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material.icons.outlined.PushPin
import androidx.compose.material.icons.outlined.Schedule
import androidx.compose.material.icons.outlined.Sell
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.telriRen.gov.np.notes.NoteFile
import com.telriRen.gov.np.ui.theme.PaperColors

/** Right-hand toolbar actions: pin, edit, overflow menu. */
@Suppress("LongParameterList")
@Composable
internal fun RowScope.NoteEditorTopBarActions(
    pinned: MutableState<Boolean>,
    editing: MutableState<Boolean>,
    colors: PaperColors,
    menu: MutableState<Boolean>,
    ctx: Context,
    isEmpty: Boolean,
    kind: String,
    tagDialog: MutableState<Boolean>,
    noteReminder: MutableState<Boolean>,
    consent: MutableState<Boolean>,
    minutes: MutableState<Boolean>,
    files: MutableState<List<NoteFile>>,
    askSpeakers: MutableState<Boolean>,
    sharing: MutableState<Boolean>,
    confirmDelete: MutableState<Boolean>,
) {
    // Inverts the shared pinned flag; the icon below reads the same state, so it switches between
    // filled and outlined on the next recomposition.
    IconButton(onClick = { pinned.value = !pinned.value }) {
        Icon(
            if (pinned.value) Icons.Default.PushPin else Icons.Outlined.PushPin,
            "Pin",
            tint = colors.green,
        )
    }
    // The icon is filled while editing is true and outlined otherwise; its content description
    // calls it a preview toggle.
    IconButton(onClick = { editing.value = !editing.value }) {
        Icon(
            if (editing.value) Icons.Default.Edit else Icons.Outlined.Edit,
            "Toggle preview",
            tint = colors.green,
        )
    }
    // The Box anchors the DropdownMenu, so the menu opens next to the More button instead of at
    // the row's origin.
    Box {
        IconButton(onClick = { menu.value = true }) {
            Icon(Icons.Default.MoreVert, "More", tint = colors.green)
        }
        // Visibility comes entirely from menu; tapping outside or pressing back clears it through
        // onDismissRequest.
        DropdownMenu(expanded = menu.value, onDismissRequest = { menu.value = false }) {
            DropdownMenuItem(
                text = { Text("Add or edit tag") },
                onClick = { menu.value = false; tagDialog.value = true },
                leadingIcon = { Icon(Icons.Outlined.Sell, null) },
            )
            DropdownMenuItem(
                text = { Text("Reminder") },
                onClick = { menu.value = false; noteReminder.value = true },
                leadingIcon = { Icon(Icons.Outlined.Schedule, null) },
            )
            // The item is shown only while NotesSettings.summariesEnabled(ctx) returns true, and
            // it is disabled rather than hidden when the note is empty.
            if (NotesSettings.summariesEnabled(ctx)) {
                DropdownMenuItem(
                    text = { Text("Summary settings") },
                    onClick = { menu.value = false; consent.value = true },
                    leadingIcon = { Icon(Icons.Outlined.AutoAwesome, null) },
                    enabled = !isEmpty,
                )
            }
            DropdownMenuItem(
                text = { Text("Meeting minutes") },
                onClick = { menu.value = false; minutes.value = true },
                leadingIcon = { Icon(Icons.Outlined.Description, null) },
            )
            // All three conditions must hold: kind must be exactly "recording", at least one
            // attached file must have a MIME type starting with "audio/" (for example "audio/mp4"
            // passes but "video/mp4" does not), and SpeakerFlow.available() must be true. Because
            // of short-circuiting, the file scan and the availability call run only when the
            // earlier checks pass.
            if (kind == "recording" && files.value.any { it.mime.startsWith("audio/") } && SpeakerFlow.available()) {
                DropdownMenuItem(
                    text = { Text("Label speakers") },
                    onClick = {
                        menu.value = false
                        askSpeakers.value = true
                    },
                    leadingIcon = { Icon(Icons.Outlined.Person, null) },
                )
            }
            DropdownMenuItem(
                text = { Text("Export & Sharing settings") },
                onClick = { menu.value = false; sharing.value = true },
                leadingIcon = { Icon(Icons.Outlined.Settings, null) },
            )
            // Only raises confirmDelete, and nothing is deleted in this function, so a misplaced
            // tap still leads to a confirmation step.
            DropdownMenuItem(
                text = { Text("Delete note", color = colors.green) },
                onClick = { menu.value = false; confirmDelete.value = true },
                leadingIcon = { Icon(Icons.Outlined.DeleteOutline, null, tint = colors.green) },
            )
        }
    }
}
