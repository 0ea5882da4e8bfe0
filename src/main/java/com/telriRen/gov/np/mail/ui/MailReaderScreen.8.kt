/*
 * Renders one attachment as a compact row and routes its three gestures into two actions. Opening
 * goes through MailFiles.openExternally, and saving goes through a system create-document picker
 * followed by MailFiles.save. For an attachment with a warning, a gesture only records its action
 * in pendingAction. The dialog at the end reads that state and either runs the recorded action or
 * drops it. Both actions' coroutines share the busy flag, which swaps the download button for a
 * spinner while either runs.
 */
package com.telriRen.gov.np.mail.ui

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telriRen.gov.np.mail.MailAttachment
import com.telriRen.gov.np.mail.MailFiles
import com.telriRen.gov.np.ui.theme.paper
import kotlinx.coroutines.launch

// One attachment: tapping opens it, long-pressing or the download button saves it.
// Files with a warning ask for confirmation first.
@Composable
internal fun AttachmentChip(attachment: MailAttachment, emailId: String) {
    val colors = paper()
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var busy by remember { mutableStateOf(false) }
    // Null means no confirmation dialog is shown. The confirm button acts only on the strings
    // "save" and "open".
    var pendingAction by remember { mutableStateOf<String?>(null) } // "save" or "open"

    // "Save to device" launcher (CreateDocument takes a suggested name).
    val mime = attachment.type.takeIf { !it.isNullOrBlank() } ?: "application/octet-stream"
    // The callback gets the destination the user picked, or null if the picker was cancelled, in
    // which case nothing runs. The mime type falls back to a generic binary type when the
    // attachment type is null or blank.
    val save = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument(mime),
    ) { destUri ->
        if (destUri != null) {
            scope.launch {
                // Setting busy on both sides of the suspend call shows the spinner for as long as
                // the copy runs.
                busy = true
                val result = MailFiles.save(context, emailId, attachment, destUri)
                busy = false
                // Cancellation is rethrown so a cancelled scope ends the coroutine here instead of
                // toasting a false failure. Any other failure falls through to the failure message
                // below.
                result.onFailure { if (it is kotlinx.coroutines.CancellationException) throw it }
                // fold picks the message: success gives the file name, and any non-cancellation
                // failure gives the generic text.
                MailNav.toast(
                    result.fold(
                        { "Saved ${attachment.name}" },
                        { "Couldn't save that file." },
                    ),
                )
            }
        }
    }

    // Local helper shared by the direct tap path and the dialog's confirm button, so both open the
    // file the same way.
    fun doOpen() {
        scope.launch {
            busy = true
            val result = MailFiles.openExternally(context, emailId, attachment)
            busy = false
            // A successful open is silent. Only a failure other than cancellation shows a toast.
            result.onFailure { if (it is kotlinx.coroutines.CancellationException) throw it; MailNav.toast("Couldn't open that file.") }
        }
    }

    // This flag only chooses the border colour; the click handlers below test the warning again
    // themselves.
    val chipShowWarned = attachment.warning != null
    Row(
        modifier = Modifier
            .widthIn(max = 280.dp)
            .clip(RoundedCornerShape(10.dp))
            .border(
                1.dp,
                if (chipShowWarned) colors.danger else colors.border,
                RoundedCornerShape(10.dp),
            )
            .background(colors.surface)
            .combinedClickable(
                onClick = {
                    if (attachment.warning != null) {
                        // With a warning, the tap only records the request; doOpen runs later from
                        // the dialog's confirm button.
                        pendingAction = "open"
                    } else {
                        doOpen()
                    }
                },
                onLongClick = {
                    pendingAction = if (attachment.warning != null) "save" else null
                    if (attachment.warning == null) {
                        // A long press on a warned file sets pendingAction to "save" and waits for
                        // the dialog. Otherwise pendingAction was just set to null, so no dialog
                        // shows and the picker opens at once with a sanitised suggested name.
                        save.launch(MailFiles.safeName(attachment.name))
                    }
                },
            )
            .padding(start = 10.dp, end = 2.dp, top = 6.dp, bottom = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            imageVector = attachmentIcon(attachment),
            contentDescription = null,
            tint = if (attachment.warning != null) colors.danger else colors.green,
            modifier = Modifier.size(22.dp),
        )
        Spacer(Modifier.width(8.dp))
        // With fill set to false, the column can shrink, so a long name ellipsises inside the 280
        // dp maximum width instead of pushing the trailing button out.
        Column(modifier = Modifier.weight(1f, fill = false)) {
            Text(
                text = attachment.name,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                fontSize = 13.sp,
                color = colors.ink,
            )
            // Shows the size run through MailFiles.humanSize.
            Text(
                text = MailFiles.humanSize(attachment.size),
                fontSize = 11.sp,
                color = colors.ink3,
            )
        }
        // While busy, the spinner takes the button's place, so the button cannot start a second
        // save. The row's tap and long press stay active.
        if (busy) {
            CircularProgressIndicator(
                modifier = Modifier.padding(8.dp).size(18.dp),
                color = colors.green,
                strokeWidth = 2.dp,
            )
        } else {
            // Same split as the long press: a warned file waits for confirmation, and any other
            // file opens the picker directly.
            IconButton(
                onClick = {
                    if (attachment.warning != null) {
                        pendingAction = "save"
                    } else {
                        save.launch(MailFiles.safeName(attachment.name))
                    }
                },
                modifier = Modifier.size(36.dp),
            ) {
                Icon(
                    imageVector = Icons.Filled.Download,
                    contentDescription = "Save ${attachment.name}",
                    tint = colors.ink2,
                    modifier = Modifier.size(18.dp),
                )
            }
        }
    }

    // Confirmation before saving or opening a file that carries a warning.
    val p = pendingAction
    // Copying pendingAction into a local gives the dialog a stable non-null value that its labels
    // and confirm branch can test.
    if (p != null) {
        // Dismissing with back or an outside tap clears pendingAction, which drops the recorded
        // action without running it.
        AlertDialog(
            onDismissRequest = { pendingAction = null },
            icon = {
                Icon(
                    imageVector = Icons.Filled.Warning,
                    contentDescription = null,
                    tint = colors.danger,
                )
            },
            title = { Text("Heads-up about this file", fontWeight = FontWeight.SemiBold) },
            text = {
                Text(
                    warningText(attachment.warning ?: "") +
                        " Only continue if you trust the sender and expected this file.",
                )
            },
            confirmButton = {
                TextButton(onClick = {
                    when (p) {
                        "save" -> save.launch(MailFiles.safeName(attachment.name))
                        "open" -> doOpen()
                    }
                    pendingAction = null
                }) {
                    // The label follows the recorded action: "save" reads Save anyway, and
                    // anything else reads Open anyway.
                    Text(
                        if (p == "save") "Save anyway" else "Open anyway",
                        color = colors.danger,
                        fontWeight = FontWeight.SemiBold,
                    )
                }
            },
            dismissButton = {
                TextButton(onClick = { pendingAction = null }) { Text("Cancel") }
            },
            containerColor = colors.surface,
        )
    }
}
