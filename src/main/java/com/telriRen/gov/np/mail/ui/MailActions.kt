/*
 * Wraps mailbox actions in coroutines and shows their outcome to the user. Every action except
 * snooze goes through run, which turns any failure into a toast and a local refresh and returns a
 * Boolean. On success, a caller shows a toast or an Undo offer through MailNav, then forces
 * MailRepo.refreshCounts. Undo for archive and trash calls run again, with the action and mailbox
 * that undoTarget picks from the source mailbox. MoveDialog builds a list of destinations from
 * MailRepo.mailboxes and passes the chosen Mailbox to onPick.
 */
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
import com.telriRen.gov.np.mail.MailApi
import com.telriRen.gov.np.mail.MailRepo
import com.telriRen.gov.np.mail.Mailbox
import com.telriRen.gov.np.ui.theme.paper
import kotlin.coroutines.cancellation.CancellationException

/**
 * Shared action plumbing for mailbox actions. Archive and trash offer an Undo
 * that moves the conversations back where they came from.
 */
object MailActions {

    /**
     * Returns true only if MailApi.action returns without throwing. On a MailError it marks the
     * account as not activated when the error says so and shows the error's own message. Every
     * failure also calls bumpLocal and returns false.
     */
    suspend fun run(ids: List<String>, action: String, mailboxId: String? = null): Boolean = try {
        MailApi.action(ids, action, mailboxId); true
    } catch (e: MailApi.MailError) {
        if (e.notActivated) MailRepo.markNotActivated()
        MailNav.toast(e.message ?: "That didn't work.")
        MailRepo.bumpLocal(); false
    } catch (e: CancellationException) {
        // Cancellation is rethrown so the coroutine really stops instead of being reported as a
        // failed action. This catch must come before the Throwable catch, which would otherwise
        // take it.
        throw e
    } catch (e: Throwable) { MailNav.toast("That didn't work."); MailRepo.bumpLocal(); false }

    /**
     * Picks where Undo sends conversations back. A null source, the inbox, a saved search (query
     * set), a label or snoozed gives ("inbox", null). A plain folder with id "work" gives ("move",
     * "work").
     */
    private fun undoTarget(from: Mailbox?): Pair<String, String?> =
        if (from == null || from.role == "inbox" || from.query != null || from.isLabel
            || from.role == "snoozed") "inbox" to null else "move" to from.id

    /**
     * For example, n = 1 gives "Conversation archived" and n = 3 gives "3 conversations archived".
     */
    private fun plural(n: Int, one: String) = if (n == 1) "Conversation $one" else "$n conversations $one"

    suspend fun archive(ids: List<String>, from: Mailbox?) {
        if (run(ids, "archive")) {
            MailNav.offer(plural(ids.size, "archived"), "Undo") {
                // The Undo lambda keeps ids and from. It ignores the result of run and calls
                // bumpLocal whether or not the undo worked.
                val (a, m) = undoTarget(from); run(ids, a, m); MailRepo.bumpLocal()
            }
            MailRepo.refreshCounts(force = true)
        }
    }

    suspend fun delete(ids: List<String>, from: Mailbox?) {
        // Items already in trash, junk or spam are deleted for good, with no Undo. A null source
        // has a null role, so its items go to Trash instead.
        val perm = from?.role in listOf("trash", "junk", "spam")
        if (perm) { if (run(ids, "delete")) MailNav.toast(if (ids.size == 1) "Deleted forever" else "${ids.size} deleted forever") }
        else if (run(ids, "trash")) {
            MailNav.offer(plural(ids.size, "moved to Trash"), "Undo") {
                val (a, m) = undoTarget(from); run(ids, a, m); MailRepo.bumpLocal()
            }
            MailRepo.refreshCounts(force = true)
        }
    }

    suspend fun snooze(ids: List<String>, untilMs: Long) {
        var ok = 0
        // Each id is snoozed on its own, so one failure does not stop the rest. ok counts the
        // successes, and each failure shows its own toast.
        ids.forEach { id -> try { MailApi.snooze(id, untilMs); ok++ } catch (e: CancellationException) { throw e } catch (e: Throwable) { MailNav.toast(e.message ?: "Couldn't snooze.") } }
        if (ok > 0) {
            MailNav.offer("Snoozed until ${fullTime(untilMs)}", "Undo") {
                // Undo calls unsnooze on every id in the list, not only on those that snoozed, and
                // runCatching hides any errors.
                ids.forEach { runCatching { MailApi.unsnooze(it) } }; MailRepo.bumpLocal()
            }
            MailRepo.refreshCounts(force = true)
        }
    }

    suspend fun spam(ids: List<String>, notSpam: Boolean) {
        if (run(ids, if (notSpam) "not_spam" else "spam")) {
            MailNav.toast(if (notSpam) "Moved to Inbox" else "Reported as spam")
            MailRepo.refreshCounts(force = true)
        }
    }

    /** Move to a folder, or add a label. */
    suspend fun moveTo(ids: List<String>, target: Mailbox) {
        // isLabel is checked first, so a label target always gets label_add whatever its role.
        // Junk and spam both map to the "spam" action, and any other folder is a move by id.
        val ok = when {
            target.isLabel -> run(ids, "label_add", target.id)
            target.role == "inbox" -> run(ids, "inbox")
            target.role == "archive" -> run(ids, "archive")
            target.role == "trash" -> run(ids, "trash")
            target.role == "junk" || target.role == "spam" -> run(ids, "spam")
            else -> run(ids, "move", target.id)
        }
        if (ok) {
            MailNav.toast(if (target.isLabel) "Labelled ${target.name}" else "Moved to ${target.name}")
            MailRepo.refreshCounts(force = true)
        }
    }
}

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
    // Keeps the order from orderedSystem, then drops saved searches, the listed roles and the
    // mailbox that matches the excluded one.
    val folders = orderedSystem(mailboxes).filter {
        it.query == null && it.role !in setOf("drafts", "snoozed", "sent", "outbox") && !it.matches(exclude?.id)
    }
    val labels = labelsOf(mailboxes)
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
        title = { Text("Move to") },
        text = {
            LazyColumn(modifier = Modifier.heightIn(max = 420.dp)) {
                // The "f" and "l" prefixes keep folder and label keys apart, because LazyColumn
                // needs unique keys even when a folder and a label share an id.
                items(folders, key = { "f" + it.id }) { f ->
                    Row(
                        modifier = Modifier.fillMaxWidth().clickable { onPick(f) }.padding(vertical = 12.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Icon(mailboxIcon(f), contentDescription = null, tint = p.ink2)
                        Spacer(Modifier.width(16.dp))
                        Text(f.name, color = p.ink)
                    }
                }
                // The "Label as" header and its rows appear only when at least one label exists.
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
