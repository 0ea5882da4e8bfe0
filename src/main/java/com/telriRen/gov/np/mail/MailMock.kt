/*
 * Keeps a whole mail account in memory inside one singleton, with every mutable collection guarded
 * by a single lock. Most public calls take the lock and run ensureSeed first, so the first call
 * that needs data fills in sample threads and attachments. Listing passes threads through filter,
 * which first releases expired snoozes, then through the search conditions, a newest-first sort
 * and offset paging, and finally through toThread. Sending appends a message to a thread and
 * records a pending entry that cancelSend can turn back into a draft. deactivate and reset clear
 * state and the seeded flag, so the next data call seeds again.
 */
package com.telriRen.gov.np.mail

import java.util.UUID

/**
 * In-memory mail backend: mailboxes, threads, search/filters, compose with undo, drafts,
 * attachments, snooze, labels, signatures, vacation, preferences and contact suggestions.
 */
internal object MailMock {

    private val lock = Any()

    /**
     * Decides whether usedBytes is reported and whether setIdentity may still change the address.
     */
    private var activated = false
    /**
     * Set once by ensureSeed and cleared by deactivate and reset, which makes the sample data
     * rebuild on the next data call.
     */
    private var seeded = false
    /**
     * Sender for drafts and sent messages, the default recipient of seeded mail, and the address
     * left out of contact suggestions.
     */
    private var me = MailAddr("You", "")
    /**
     * A non-blank name is always applied, but the address (handle plus a fixed domain) changes
     * only before activation, so it stays fixed until deactivate or reset clears the flag.
     */
    fun setIdentity(name: String, handle: String) {
        synchronized(lock) {
            if (name.isNotBlank()) me = me.copy(name = name)
            if (!activated && handle.isNotBlank()) me = me.copy(email = "$handle@postbox.example")
        }
    }

    /**
     * Builds a fresh snapshot on each call: the quota is 1024^3 = 1,073,741,824 bytes, usedBytes
     * is 5 MiB (5,242,880) once activated and null before, and the send limits are constants.
     */
    fun me(): MailAccount = synchronized(lock) {
        MailAccount(
            activated = activated,
            eligible = true,
            reason = null,
            address = me.email,
            quotaBytes = 1024L * 1024 * 1024,
            usedBytes = if (activated) 5L * 1024 * 1024 else null,
            sendPerDay = 200,
            sendUsedToday = 0,
        )
    }

    /**
     * Seeds before building the account, so the first listing after activation already has sample
     * data.
     */
    fun activate(): MailAccount = synchronized(lock) {
        activated = true; ensureSeed(); me()
    }

    /**
     * Unlike reset, this keeps blobs, labels, the identity and the settings; reseeding later
     * rewrites the seeded blob entries under the same ids.
     */
    fun deactivate() { synchronized(lock) { activated = false; seeded = false; threads.clear(); drafts.clear(); pending.clear() } }

    /**
     * The "label-" prefix is required, because filter and action treat any id that starts with it
     * as a label and not as a mailbox.
     */
    fun createLabel(name: String): String = synchronized(lock) {
        val id = "label-${UUID.randomUUID().toString().take(8)}"; labels.add(Mailbox(id, name, null, 0, 0, null)); id
    }

    // ── threads ──────────────────────────────────────────────────────────────

    private class MThread(
        val id: String,
        var mailbox: String,
        val messages: MutableList<MailMessage>,
        var flagged: Boolean = false,
        var unread: Boolean = false,
        val labels: MutableSet<String> = mutableSetOf(),
        var snoozedUntil: Long? = null,
    ) {
        /**
         * messages.last() throws on an empty list; send creates a thread empty but adds a message
         * before any read.
         */
        val last: MailMessage get() = messages.last()
        /**
         * A null time counts as 0, so only a time still in the future counts as snoozed.
         */
        fun isSnoozed(): Boolean = (snoozedUntil ?: 0L) > System.currentTimeMillis()
    }

    /**
     * Stored attachment bytes, keyed in blobs by attachment id and returned by download.
     */
    private class Blob(val bytes: ByteArray)

    /**
     * Holds every real thread whatever its mailbox; the mailbox is only a field on each thread.
     */
    private val threads = mutableListOf<MThread>()
    /**
     * Keys are bare draft ids in insertion order; the thread view of a draft adds the "draft-"
     * prefix.
     */
    private val drafts = LinkedHashMap<String, MailDraft>()
    private val blobs = HashMap<String, Blob>()
    /**
     * Outbox id mapped to (thread id, message id, original draft), so cancelSend can delete the
     * message and restore the draft.
     */
    private val pending = HashMap<String, Triple<String, String, MailDraft>>()
    /**
     * Counts are stored as 0 here; mailboxes() computes the real unread and total figures.
     */
    private val labels = mutableListOf(
        Mailbox("label-work", "Work", null, 0, 0, null),
        Mailbox("label-travel", "Travel", null, 0, 0, null),
        Mailbox("label-family", "Family", null, 0, 0, null),
    )
    /**
     * Not read by any method here; reset is the only one that writes them, restoring their
     * defaults.
     */
    @Volatile var signatures: List<MailSignature> = emptyList()
    @Volatile var vacation: MailVacation = MailVacation()
    @Volatile var prefs: MailServerPrefs = MailServerPrefs()

    /** Unsnooze anything whose time has passed. */
    private fun releaseSnoozed() {
        /**
         * Callers must already hold the lock; filter is the only caller.
         */
        val now = System.currentTimeMillis()
        /**
         * A thread whose time has passed returns to the inbox as unread; for example, until = now
         * − 1 is released, while until = now + 1000 stays snoozed.
         */
        threads.filter { val until = it.snoozedUntil; until != null && until <= now }
            .forEach { it.snoozedUntil = null; it.unread = true; it.mailbox = "inbox" }
    }

    /**
     * Returns seven system boxes in fixed order, followed by the user labels, each with counts
     * computed from filter.
     */
    fun mailboxes(): List<Mailbox> = synchronized(lock) {
        ensureSeed()
        // The id "junk" is displayed as "Spam"; the id is what action and filter use.
        val map = listOf("inbox" to "Inbox", "snoozed" to "Snoozed", "sent" to "Sent",
            "drafts" to "Drafts", "archive" to "Archive", "junk" to "Spam", "trash" to "Trash")
        val base = map.map { (id, name) ->
            val t = filter(id)
            // Unread is forced to 0 for sent, drafts and trash; total comes from filter, so inbox
            // excludes snoozed threads and Snoozed counts only active snoozes.
            Mailbox(id, name, id, if (id in setOf("sent", "drafts", "trash")) 0 else t.count { it.unread }, t.size, null)
        }
        // Label counts also go through filter, so threads in trash are not counted.
        base + labels.map { lab ->
            val t = filter(lab.id)
            lab.copy(unread = t.count { it.unread }, total = t.size)
        }
    }

    /**
     * Maps a mailbox or label id to the matching threads; drafts come back as synthetic threads.
     */
    private fun filter(mailbox: String): List<MThread> {
        // Runs first so that threads whose snooze has expired appear in the inbox in the same
        // call.
        releaseSnoozed()
        return when (mailbox) {
            "snoozed" -> threads.filter { it.isSnoozed() }
            "drafts" -> drafts.map { (id, d) -> draftThread(id, d) }
            else -> if (mailbox.startsWith("label-"))
                // A label matches threads in any mailbox except trash, including archive, junk and
                // snoozed threads.
                threads.filter { mailbox in it.labels && it.mailbox != "trash" }
            else threads.filter { it.mailbox == mailbox && !it.isSnoozed() }
        }
    }

    /**
     * Builds a new view object on each call, dated at the current time so drafts sort as newest;
     * the preview is the first 120 characters of the text.
     */
    private fun draftThread(id: String, d: MailDraft): MThread {
        val msg = MailMessage(
            id = id, threadId = "draft-$id", from = me, to = d.to, cc = d.cc, bcc = d.bcc, replyTo = emptyList(),
            subject = d.subject, dateMs = System.currentTimeMillis(),
            html = d.html.ifBlank { null }, text = d.text, preview = d.text.take(120),
            attachments = d.attachments, unread = false, flagged = false, messageId = null,
            isDraft = true, security = MailSecurity.OK, remoteImagesBlocked = 0, imagesAllowed = false,
        )
        // The "draft-" prefix is the form that thread() and action() recognise as a draft.
        return MThread(id = "draft-$id", mailbox = "drafts", messages = mutableListOf(msg))
    }

    /**
     * Converts a stored thread into its list-row summary, using the last message for id, subject,
     * date and snippet.
     */
    private fun toThread(t: MThread): MailThread {
        val last = t.last
        // Participants are the senders and To recipients (not Cc), deduplicated by lowercased
        // email, with the first occurrence kept.
        val participants = (t.messages.map { it.from } + t.messages.flatMap { it.to })
            .distinctBy { it.email.lowercase() }
        // Shows the most recent sender other than the owner, and falls back to the last sender
        // when all messages are the owner's.
        val displayFrom = t.messages.lastOrNull { it.from.email != me.email }?.from ?: last.from
        // The snippet falls back to the first 140 characters of the text when the preview is
        // blank. In sent and drafts, "from" shows the first To recipient instead. hasAttachments
        // ignores inline parts, and mailboxIds starts with "snoozed" while a snooze is active.
        return MailThread(
            id = t.id, emailId = last.id, subject = last.subject,
            snippet = if (last.preview.isBlank()) (last.text ?: "").take(140) else last.preview,
            from = if (t.mailbox == "sent" || t.mailbox == "drafts") last.to.firstOrNull() ?: displayFrom else displayFrom,
            participants = participants, lastDateMs = last.dateMs, unread = t.unread,
            flagged = t.flagged, hasAttachments = t.messages.any { m -> m.attachments.any { !it.inline } },
            messageCount = t.messages.size, labels = t.labels.toList(),
            mailboxIds = listOf(if (t.isSnoozed()) "snoozed" else t.mailbox) + t.labels,
            snoozedUntilMs = t.snoozedUntil,
            unverifiedSender = t.messages.any { it.security.unverifiedSender },
        )
    }

    /**
     * The cursor is a decimal offset into the sorted result, not an id.
     */
    fun threads(mailbox: String?, cursor: String?, limit: Int, f: MailApi.Filters?): ThreadPage = synchronized(lock) {
        ensureSeed()
        // With no mailbox, returns every thread outside trash and junk, including archived and
        // snoozed ones.
        var list = if (mailbox != null) filter(mailbox) else {
            // The result is discarded; the call only releases expired snoozes before the
            // unfiltered scan.
            filter("inbox")
            threads.filter { it.mailbox != "trash" && it.mailbox != "junk" }
        }
        if (f != null) {
            // Kept in local variables so that operators can be stripped from the query before the
            // remaining text is used as a term.
            var q = f.q.trim()
            var from = f.from.trim()
            var unread = f.unread; var flagged = f.flagged; var att = f.hasAttachment
            // inline operators from a single query box: from:x, is:unread, is:flagged, has:attachment
            Regex("from:(\"[^\"]*\"|\\S+)").find(q)?.let {
                // The captured value becomes the sender filter, and the whole match is cut from
                // the query; for example, "from:x budget" leaves "budget".
                from = it.groupValues[1].trim(*charArrayOf()); q = q.replace(it.value, "")
            }
            // Each operator only switches its flag on and removes every occurrence; "is:unread
            // budget" gives unread = true and the term "budget".
            if (q.contains("is:unread")) { unread = true; q = q.replace("is:unread", "") }
            if (q.contains("is:flagged")) { flagged = true; q = q.replace("is:flagged", "") }
            if (q.contains("has:attachment")) { att = true; q = q.replace("has:attachment", "") }
            // What remains is matched case-insensitively as a substring of the subject, text,
            // sender email or sender name of any message.
            val term = q.trim().lowercase()
            val after = f.afterMs; val before = f.beforeMs
            // All conditions must hold. The date window uses the last message, with after
            // inclusive and before exclusive, and the attachment test here also counts inline
            // parts.
            list = list.filter { t ->
                (term.isEmpty() || t.messages.any { m ->
                    m.subject.lowercase().contains(term) || (m.text ?: "").lowercase().contains(term) ||
                        m.from.email.lowercase().contains(term) || m.from.name.lowercase().contains(term)
                }) &&
                (from.isBlank() || t.messages.any { it.from.email.contains(from, true) || it.from.name.contains(from, true) }) &&
                (!unread || t.unread) && (!flagged || t.flagged) &&
                (!att || t.messages.any { it.attachments.isNotEmpty() }) &&
                (after == null || t.last.dateMs >= after) && (before == null || t.last.dateMs < before)
            }
        }
        // Sorts newest first by the date of each thread's last message.
        val sorted = list.sortedByDescending { it.last.dateMs }
        // A missing or non-numeric cursor starts from offset 0.
        val offset = cursor?.toIntOrNull() ?: 0
        val page = sorted.drop(offset).take(limit).map { toThread(it) }
        // With 25 results and limit 20, offset 0 returns 20 items and next "20"; offset 20 returns
        // 5 items, and 40 is not below 25, so next is null.
        val next = offset + limit
        ThreadPage(page, if (next < sorted.size) next.toString() else null)
    }

    /**
     * Returns null for unknown ids; draft ids are resolved from the drafts map, and markRead does
     * not apply to them.
     */
    fun thread(id: String, markRead: Boolean): MailThreadDetail? = synchronized(lock) {
        ensureSeed()
        if (id.startsWith("draft-")) {
            val d = drafts[id.removePrefix("draft-")] ?: return null
            val t = draftThread(id.removePrefix("draft-"), d)
            return MailThreadDetail(t.id, d.subject, t.messages)
        }
        val t = threads.firstOrNull { it.id == id } ?: return null
        // Copies the messages so that only the last one shows the thread's unread state, compared
        // by identity; the thread flag is copied onto every message.
        val msgs = t.messages.map { it.copy(unread = t.unread && it === t.last, flagged = t.flagged) }
        // Built before markRead is applied, so the caller sees the unread state as it was before
        // this call.
        val out = MailThreadDetail(t.id, t.last.subject, msgs)
        if (markRead) t.unread = false
        return out
    }

    // ── actions ──────────────────────────────────────────────────────────────

    fun action(ids: List<String>, action: String, mailboxId: String?) = synchronized(lock) {
        ensureSeed()
        // Unknown ids are skipped. Draft ids are honoured only for trash and delete, and either
        // one removes the draft outright.
        ids.forEach { id ->
            if (id.startsWith("draft-") && action in setOf("trash", "delete")) { drafts.remove(id.removePrefix("draft-")); return@forEach }
            val t = threads.firstOrNull { it.id == id } ?: return@forEach
            // Unknown action strings do nothing. delete removes a thread only when it is already
            // in trash or junk.
            when (action) {
                "read" -> t.unread = false
                "unread" -> t.unread = true
                "flag" -> t.flagged = true
                "unflag" -> t.flagged = false
                "archive" -> { t.mailbox = "archive"; t.snoozedUntil = null }
                "trash" -> { t.mailbox = "trash"; t.snoozedUntil = null }
                "spam" -> t.mailbox = "junk"
                "not_spam" -> t.mailbox = "inbox"
                "delete" -> if (t.mailbox == "trash" || t.mailbox == "junk") threads.remove(t)
                "inbox" -> { t.mailbox = "inbox"; t.snoozedUntil = null }
                "move" -> if (mailboxId != null) when {
                    // Moving to a label replaces all existing labels with that one and leaves the
                    // mailbox unchanged.
                    mailboxId.startsWith("label-") -> { t.labels.clear(); t.labels.add(mailboxId) }
                    mailboxId == "drafts" || mailboxId == "snoozed" -> Unit   // not move targets
                    else -> { t.mailbox = mailboxId; t.snoozedUntil = null }
                }
                "label_add" -> if (mailboxId != null) t.labels.add(mailboxId)
                "label_remove" -> if (mailboxId != null) t.labels.remove(mailboxId)
            }
        }
    }

    /**
     * Unknown ids are ignored and seeding is not triggered. The thread goes to the inbox, so
     * expiry releases it there; a null time leaves it in the inbox with no snooze.
     */
    fun snooze(id: String, untilMs: Long?) {
        synchronized(lock) {
            threads.firstOrNull { it.id == id }?.let { it.snoozedUntil = untilMs; it.mailbox = "inbox" }
        }
    }

    // ── attachments ──────────────────────────────────────────────────────────

    fun upload(bytes: ByteArray, mime: String, name: String): MailAttachment = synchronized(lock) {
        // Takes the text after the last dot, lowercased; a name with no dot gives an empty
        // extension.
        val ext = name.substringAfterLast('.', "").lowercase()
        if (ext in setOf("", "", "", "", "", "", "", "", "", "", ""))
            // A rejected name raises a 400 MailError before anything is stored.
            throw MailApi.MailError(400, "blocked_attachment_type", MailApi.errorText(400, "blocked_attachment_type"))
        // The 12-character id is both the blob key and the attachment id returned to the caller.
        val id = UUID.randomUUID().toString().take(12)
        // deactivate does not clear the bytes; only reset does.
        blobs[id] = Blob(bytes)
        // isUpload marks the attachment as not yet sent; send clears the flag on every attachment.
        MailAttachment(id, name, mime, bytes.size.toLong(), false, null, isUpload = true)
    }

    /**
     * Returns null for unknown ids; seeding first makes the sample attachment ids resolvable.
     */
    fun download(id: String): ByteArray? = synchronized(lock) {
        ensureSeed(); blobs[id]?.bytes
    }

    // ── drafts ───────────────────────────────────────────────────────────────

    fun saveDraft(id: String?, d: MailDraft): String = synchronized(lock) {
        // Every save issues a new id and drops the old entry, so callers must keep the returned
        // id.
        if (id != null) drafts.remove(id)
        val newId = UUID.randomUUID().toString().take(10)
        drafts[newId] = d
        newId
    }

    /**
     * Accepts an id with or without the "draft-" prefix.
     */
    fun deleteDraft(id: String) { synchronized(lock) { drafts.remove(id.removePrefix("draft-")) } }

    // ── send + undo ──────────────────────────────────────────────────────────

    fun send(d: MailDraft, draftId: String?, sendAtMs: Long?, undoSeconds: Int): SendResult = synchronized(lock) {
        ensureSeed()
        // The draft being sent is removed from the map by its key.
        if (draftId != null) drafts.remove(draftId)
        val now = System.currentTimeMillis()
        val id = UUID.randomUUID().toString().take(10)
        // The message is dated at the scheduled time when one is given, its HTML is null when
        // blank, and its preview is the first 140 characters of the text.
        val msg = MailMessage(
            id = id, threadId = "", from = me, to = d.to, cc = d.cc, bcc = d.bcc, replyTo = emptyList(),
            subject = d.subject, dateMs = sendAtMs ?: now, html = if (d.html.isBlank()) null else d.html,
            text = d.text, preview = d.text.take(140), attachments = d.attachments.map { it.copy(isUpload = false) },
            unread = false, flagged = false, messageId = "<$id@postbox.example>", isDraft = false,
            security = MailSecurity.OK, remoteImagesBlocked = 0, imagesAllowed = true,
        )
        // A reply joins the thread containing the message whose id equals inReplyTo; otherwise a
        // new thread is created in sent.
        val target = d.inReplyTo?.let { irt -> threads.firstOrNull { t -> t.messages.any { it.id == irt } } }
        // The new thread starts empty; the next statement appends the message to it.
        val threadId = target?.id ?: UUID.randomUUID().toString().take(10).also {
            threads.add(MThread(it, "sent", mutableListOf()))
        }
        (target ?: threads.first { it.id == threadId }).messages.add(msg)
        // The appended message was built with an empty threadId, so it is replaced by a copy that
        // carries the real id. A reply thread keeps its current mailbox.
        threads.first { it.id == threadId }.messages[threads.first { it.id == threadId }.messages.lastIndex] =
            msg.copy(threadId = threadId)
        // The full UUID is used here, unlike the shortened ids for messages and threads.
        val outboxId = UUID.randomUUID().toString()
        // Every send is recorded here, including ones reported as sent; the entry stays until
        // cancelSend, deactivate or reset.
        pending[outboxId] = Triple(threadId, id, d)
        // The state is "sent" only with no undo window and no schedule. With undoSeconds = 5 and
        // no schedule, it is pending until now + 5000 ms; a scheduled time is returned as-is.
        val state = if (undoSeconds == 0 && sendAtMs == null) "sent" else "pending"
        SendResult(outboxId, state, sendAtMs ?: (now + undoSeconds * 1000L), id)
    }

    /**
     * An unknown or already cancelled outbox id raises a 409 "already_sent" error.
     */
    fun cancelSend(outboxId: String): String = synchronized(lock) {
        val (threadId, messageId, d) = pending.remove(outboxId)
            ?: throw MailApi.MailError(409, "already_sent", MailApi.errorText(409, "already_sent"))
        // Removes only the sent message, so a reply thread keeps its earlier messages, while a
        // thread created by the send disappears once empty.
        threads.firstOrNull { it.id == threadId }?.let { t ->
            t.messages.removeAll { it.id == messageId }
            if (t.messages.isEmpty()) threads.remove(t)
        }
        // The draft comes back under a new id, which is returned to the caller.
        val draftId = UUID.randomUUID().toString().take(10)
        drafts[draftId] = d
        draftId
    }

    // ── contacts ─────────────────────────────────────────────────────────────

    fun suggest(q: String): List<MailContact> = synchronized(lock) {
        ensureSeed()
        // Gathers the sender, To and Cc addresses of every message, in the order of the threads
        // list.
        threads.flatMap { t -> t.messages.flatMap { m -> listOf(m.from) + m.to + m.cc } }
            .filter { it.email.isNotBlank() && it.email != me.email }
            .distinctBy { it.email.lowercase() }
            .filter { it.email.startsWith(q, true) || it.name.split(*charArrayOf()).any { w -> w.startsWith(q, true) } || it.email.contains(q, true) }
            .take(8)
            .map { MailContact(it.name, it.email, if (it.email.endsWith("@postbox.example")) "connection" else "recent") }
    }

    // ── seed ─────────────────────────────────────────────────────────────────

    private fun ensureSeed() {
        // Callers hold the lock; the flag makes every later call return here immediately.
        if (seeded) return
        seeded = true
        val now = System.currentTimeMillis()
        // h is 3,600,000 ms (one hour) and day is 86,400,000 ms; message ages are given in these
        // units.
        val h = 3_600_000L
        val day = 24 * h
        // Security result with all three checks passing and no reasons, used by default for seeded
        // messages.
        val okSec = MailSecurity(false, "", emptyList(), "pass", "pass", "pass")

        // Gives each seeded thread a 10-character id and copies its messages with that threadId
        // filled in.
        fun thread(
            mailbox: String, unread: Boolean, msgs: Array<MailMessage>,
            flagged: Boolean = false, labels: Set<String> = emptySet(),
        ) {
            val id = UUID.randomUUID().toString().take(10)
            threads.add(MThread(id, mailbox, msgs.map { it.copy(threadId = id) }.toMutableList(),
                flagged, unread, labels.toMutableSet()))
        }
        // Dates a message at now − ago, with newlines turned into spaces in a 140-character
        // preview; the default recipient is the identity as it was when seeding ran.
        fun msg(
            from: MailAddr, subject: String, text: String, ago: Long,
            html: String? = null, atts: List<MailAttachment> = emptyList(),
            sec: MailSecurity = okSec, risk: Int = 0,
            to: List<MailAddr> = listOf(me), cc: List<MailAddr> = emptyList(),
        ): MailMessage {
            val mid = UUID.randomUUID().toString().take(10)
            return MailMessage(mid, "", from, to, cc, emptyList(), emptyList(), subject, now - ago,
                html, text, text.replace('\n', ' ').take(140), atts, unread = false, flagged = false,
                messageId = "<$mid@example.org>", isDraft = false, remoteImagesBlocked = risk, security = sec, imagesAllowed = false)
        }
        // Registers the content under the fixed id so that download can serve it; the size is the
        // byte length of the string's UTF-8 encoding.
        fun blob(id: String, name: String, mime: String, content: String, warning: String? = null): MailAttachment {
            val bytes = content.toByteArray()
            blobs[id] = Blob(bytes)
            return MailAttachment(id, name, mime, bytes.size.toLong(), false, null, warning = warning)
        }

        val asha = MailAddr("Asha Karki", "")
        val bikash = MailAddr("Bikash Rai", "")
        val kamala = MailAddr("Kamala Magar", "")
        val airline = MailAddr("Himal Air", "")
        val security = MailAddr("Postbox Security", "")
        val magazine = MailAddr("Kathmandu Weekly", "")

        // inbox — with attachment
        thread("inbox", true, arrayOf(msg(asha, "Budget review on Thursday",
            "Hi,\n\nCan we move the budget review to Thursday at 2 PM? I have attached the latest numbers.\n\nThanks,\nAsha",
            2_400_000L, "<p>Hi,</p><p>Can we move the <b>budget review</b> to Thursday at 2 PM? I have attached the latest numbers.</p><p>Thanks,<br>Asha</p>",
            atts = listOf(blob("B-budget", "budget-q3.csv", "text/csv", "item,amount\nservers,120000\nsupport,45000\ntraining,30000\n")))),
            labels = setOf("label-work"))

        // inbox — risky (phishing)
        thread("inbox", true, arrayOf(msg(security, "Urgent: verify your account within 24 hours",
            "Your account will be suspended. Verify your identity immediately.", 2 * h,
            "<p>Dear customer,</p><p>Your account will be <b>suspended</b>. Verify your identity now:</p><p><a href=\"https://secure-login-verify.example/confirm\">https://www.postbox.example/verify</a></p>",
            atts = listOf(blob("B-invoice", "invoice.pdf.exe", "application/octet-stream", "not a real program", "double_extension")),
            sec = MailSecurity(unverifiedSender = true, level = "danger",
                reasons = listOf("dmarc_fail", "display_name_spoof", "dangerous_link"),
                spf = "fail", dkim = "fail", dmarc = "fail"), risk = 1)))

        // inbox — conversation (3 msgs), starred
        thread("inbox", false, arrayOf(
            msg(bikash, "Trip to Pokhara", "Are we still on for the Pokhara trip next month? I found a good lodge near the lake.", 3 * day, to = listOf(me, kamala)),
            msg(kamala, "Re: Trip to Pokhara", "Yes! Count me in. Let's book before prices go up.", 2 * day, to = listOf(me, bikash)),
            msg(bikash, "Re: Trip to Pokhara", "Great. I will send the booking link tonight. Here is the itinerary draft.\nhttps://example.com/lodges",
                5 * h, atts = listOf(blob("B-itin", "itinerary.txt", "text/plain", "Day 1: Drive to Pokhara\nDay 2: Sarangkot sunrise\nDay 3: Phewa lake\n")),
                to = listOf(me, kamala))), flagged = true, labels = setOf("label-travel"))

        // inbox — airline booking, labeled travel
        thread("inbox", true, arrayOf(msg(airline, "",
            "Booking reference HX7Q2L. Departure 08:15. Please arrive 60 minutes early.", 26 * h,
            "<table width=\"100%\" style=\"border-collapse:collapse\"><tr><td style=\"padding:12px;background:#0E5F3D;color:#fff\"><b>Himal Air</b></td></tr>" +
            "<tr><td style=\"padding:12px\"><p>Booking reference <b>HX7Q2L</b></p><p>Kathmandu (KTM) to Pokhara (PKR)<br>Departure 08:15</p>" +
            "<p><img src=\"https://himalair.example/banner.png\" alt=\"Himal Air\" width=\"300\"></p><p><a href=\"https://himalair.example/manage\">Manage booking</a></p></td></tr></table>", risk = 1)),
            labels = setOf("label-travel"))

        // inbox — newsletter with unsubscribe (caution)
        thread("inbox", false, arrayOf(msg(magazine, "This week: new trails, festival guide",
            "The festival season is here. Our guide covers the best events across the valley.", 2 * day,
            "<h2>This week</h2><p>The festival season is here. Our guide covers the best events across the valley.</p>" +
            "<p><img src=\"https://ktmweekly.example/cover.jpg\" width=\"320\"></p><p><a href=\"https://ktmweekly.example/guide\">Read the guide</a></p>" +
            "<p style=\"font-size:11px;color:#888\"><a href=\"https://ktmweekly.example/unsubscribe\">Unsubscribe</a></p>",
            sec = MailSecurity(unverifiedSender = true, spf = "none", dkim = "none", dmarc = "none",
                reasons = listOf("no_authentication"), level = "caution"), risk = 2)))

        // inbox — welcome (read)
        thread("inbox", false, arrayOf(msg(MailAddr("Postbox Team", ""), "Welcome to Postbox Mail",
            "Your new address is ready.", 4 * day,
            "<p>Your new address is ready.</p><ul><li>Swipe a message to archive it</li>" +
            "<li>Long-press to select several</li><li>Snooze anything to bring it back later</li></ul>")))

        // inbox — labeled family, one more
        thread("inbox", false, arrayOf(msg(kamala, "Weekend plans", "Sharing a few notes from the weekend. Let me know what you think.", 6 * day)),
            labels = setOf("label-family"))

        // filler inbox threads
        for (i in 1..14) thread("inbox", false, arrayOf(
            msg(MailAddr("Notifications", "$i.example"), "Monthly statement $i",
                "Your monthly summary is available. No action is needed.", (7 + i) * day)))

        // sent
        thread("sent", false, arrayOf(msg(me, "Meeting notes", "Attaching the notes from today's meeting.", 3 * day, to = listOf(asha))))

        // archive
        thread("archive", false, arrayOf(msg(bikash, "Old project files", "Here are the old project files as requested.", 30 * day)))

        // junk
        thread("junk", true, arrayOf(msg(MailAddr("Prize Desk", ""), "You have won!", "Claim your prize now.", 3 * h,
            sec = MailSecurity(unverifiedSender = true, level = "danger", reasons = listOf("lookalike_domain"),
                spf = "fail", dkim = "fail", dmarc = "fail"))),)
    }

    /**
     * Unlike deactivate, this also clears blobs, the identity and the three settings fields,
     * returning everything to its initial state.
     */
    fun reset() {
        synchronized(lock) { seeded = false; activated = false; threads.clear(); drafts.clear(); blobs.clear(); pending.clear(); me = MailAddr("You", ""); signatures = emptyList(); vacation = MailVacation(); prefs = MailServerPrefs() }
    }
}
