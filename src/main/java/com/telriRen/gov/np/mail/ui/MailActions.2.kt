package com.telriRen.gov.np.mail.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Label
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.telriRen.gov.np.mail.MailRepo
import com.telriRen.gov.np.mail.Mailbox
import com.telriRen.gov.np.ui.theme.paper

/** "Move to…" — pick a destination folder or a label; the current mailbox and
 *  drafts/snoozed/sent/outbox are not offered as folders. */
@Composable
fun MoveDialog(
    exclude: Mailbox?,
    onDismiss: () -> Unit,
    onPick: (Mailbox) -> Unit,
) {
    val p = paper()
    val mailboxes = MailRepo.mailboxes
    // Mailboxes with a query are left out, as are the roles listed and whatever matches the
    // excluded mailbox's id.
    val folders = orderedSystem(mailboxes).filter {
        it.query == null && it.role !in setOf("drafts", "snoozed", "sent", "outbox") && !it.matches(exclude?.id)
    }
    val labels = labelsOf(mailboxes)
    // Picking a row only calls onPick and never onDismiss, so the caller has to close the dialog
    // itself.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
        title = { Text("Move to") },
        text = {
            LazyColumn(modifier = Modifier.heightIn(max = 420.dp)) {
                // The "f" and "l" prefixes keep keys unique across both lists in this one
                // LazyColumn, since a folder and a label may share an id and duplicate keys make
                // LazyColumn throw.
                items(folders, key = { "f" + it.id }) { f ->
                    Row(
                        modifier = Modifier.fillMaxWidth().clickable { onPick(f) }.padding(vertical = 12.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // The icon has no content description because the name beside it already
                        // labels the row.
                        Icon(mailboxIcon(f), contentDescription = null, tint = p.ink2)
                        Spacer(Modifier.width(16.dp))
                        Text(f.name, color = p.ink)
                    }
                }
                // The "Label as" header appears only when there is at least one label under it.
                if (labels.isNotEmpty()) {
                    item {
                        Text("Label as",
                            color = p.ink3, fontSize = 12.sp, fontWeight = FontWeight.SemiBold,
                            modifier = Modifier.padding(top = 12.dp, bottom = 4.dp))
                    }
                    items(labels, key = { "l" + it.id }) { lb ->
                        Row(
                            modifier = Modifier.fillMaxWidth().clickable { onPick(lb) }.padding(vertical = 12.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Icon(Icons.Filled.Label, contentDescription = null, tint = p.green)
                            Spacer(Modifier.width(16.dp))
                            Text(lb.name, color = p.ink)
                        }
                    }
                }
            }
        },
        containerColor = p.surface,
    )
}
