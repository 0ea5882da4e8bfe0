package com.telriRen.gov.np.mail.ui

import com.telriRen.gov.np.mail.MailApi
import com.telriRen.gov.np.mail.MailRepo
import com.telriRen.gov.np.mail.Mailbox

/**
 * Shared action plumbing for mailbox actions. Archive and trash offer an Undo
 * that moves the conversations back where they came from.
 */
object MailActions {

    /**
     * Returns false after any failure. Only MailError supplies its own message.
     */
    suspend fun run(ids: List<String>, action: String, mailboxId: String? = null): Boolean = try {
        MailApi.action(ids, action, mailboxId); true
    } catch (e: MailApi.MailError) {
        if (e.notActivated) MailRepo.markNotActivated()
        MailNav.toast(e.message ?: "That didn't work.")
        MailRepo.bumpLocal(); false
    } catch (e: Throwable) { MailNav.toast("That didn't work."); MailRepo.bumpLocal(); false }

    /**
     * Searches, labels and snoozed views are not folders a conversation can be moved back into, so
     * Undo sends it to the inbox. An unknown origin does the same. Any other origin gets "move"
     * back to its id.
     */
    private fun undoTarget(from: Mailbox?): Pair<String, String?> =
        if (from == null || from.role == "inbox" || from.query != null || from.isLabel
            || from.role == "snoozed") "inbox" to null else "move" to from.id

    private fun plural(n: Int, one: String) = if (n == 1) "Conversation $one" else "$n conversations $one"

    suspend fun archive(ids: List<String>, from: Mailbox?) {
        if (run(ids, "archive")) {
            MailNav.offer(plural(ids.size, "archived"), "Undo") {
                val (a, m) = undoTarget(from); run(ids, a, m); MailRepo.bumpLocal()
            }
            MailRepo.refreshCounts(force = true)
        }
    }

    suspend fun delete(ids: List<String>, from: Mailbox?) {
        // In trash, junk or spam, delete is permanent and offers no Undo. A null origin counts as
        // not permanent.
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
        // Each id is snoozed on its own, so one failure doesn't stop the rest.
        ids.forEach { id -> try { MailApi.snooze(id, untilMs); ok++ } catch (e: Throwable) { MailNav.toast(e.message ?: "Couldn't snooze.") } }
        // Undo appears if at least one snooze worked. It unsnoozes every id and ignores each
        // failure.
        if (ok > 0) {
            MailNav.offer("Snoozed until ${fullTime(untilMs)}", "Undo") {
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
        // Labels are added rather than moved into.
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
