package com.telriRen.gov.np.mail

import java.time.Instant
import java.time.OffsetDateTime
import org.json.JSONArray
import org.json.JSONObject

/**
 * Tolerant JSON parsing shared by every mail parser. Any field may be absent, null, or named
 * differently, numbers may arrive as strings, and recipients may be `"Name <a@b>"`, a JSON string,
 * an `{name,email}` object, or an array of any of those. Unparseable input degrades to a safe empty
 * value instead of throwing.
 */
internal object MailParse {

    // ── Shape helpers ────────────────────────────────────────────────────────────────────────────

    /** Object body → JSONObject, or an empty object if the body isn't a JSON object. */
    fun obj(body: String): JSONObject = runCatching { JSONObject(body) }.getOrDefault(JSONObject())

    /** First present, non-blank string among `keys` (numbers/booleans stringified). Null-safe. */
    fun str(o: JSONObject, vararg keys: String): String? {
        for (k in keys) {
            if (!o.has(k) || o.isNull(k)) continue
            val s = when (val v = o.opt(k)) {
                is String -> v
                is Number, is Boolean -> v.toString()
                else -> null
            }?.trim()
            // JSON null is skipped above; this also treats blank strings and the literal text
            // "null" as absent, so the next key is tried.
            if (!s.isNullOrEmpty() && s != "null") return s
        }
        return null
    }

    /** First parseable number among `keys` — accepts JSON numbers, numeric strings and ISO-8601 strings. */
    fun long(o: JSONObject, vararg keys: String): Long? {
        for (k in keys) {
            if (!o.has(k) || o.isNull(k)) continue
            // JSON numbers are truncated toward zero by toLong (2.9 gives 2). Booleans, objects
            // and arrays are skipped, and the next key is tried.
            when (val v = o.opt(k)) {
                is Number -> return v.toLong()
                is String -> {
                    // A plain numeric string is tried before ISO, so "1700000000" stays a number.
                    // An ISO date yields epoch ms, which means these keys can mix units.
                    v.trim().toLongOrNull()?.let { return it }
                    parseIso(v)?.let { return it }
                }
            }
        }
        return null
    }

    /** Epoch-ms helper: accepts an epoch number *or* an ISO-8601 string under any of `keys`. */
    fun time(o: JSONObject, vararg keys: String): Long {
        // An absent or unparseable value gives 0, not null. Positive values below 1e11 count as
        // seconds, so 1_700_000_000 becomes 1_700_000_000_000; zero and negatives pass through
        // unchanged.
        val n = long(o, *keys) ?: return 0L
        // Heuristic: epoch seconds are 10 digits (< 1e11); epoch ms are 13 digits. Normalise to ms.
        return if (n in 1..99_999_999_999L) n * 1000L else n
    }

    /** ISO-8601 → epoch ms, or null if unparseable. Tolerates zoned datetimes (e.g. "+05:45"). */
    fun parseIso(s: String): Long? = runCatching { Instant.parse(s.trim()).toEpochMilli() }
        .getOrElse { runCatching { OffsetDateTime.parse(s.trim()).toInstant().toEpochMilli() }.getOrNull() }

    /**
     * Boolean coercion: tolerates a truthy value under any of `keys` (Bool, 1/0, or "1"/"yes"/"true").
     * Tri-state aware: a Bool/truthy/falsy value under the FIRST present key wins and returns
     * decisively, while a key that is present but UNREADABLE (null / "" / an unknown string like
     * "maybe") does NOT short-circuit — the next key is consulted. Returns null ONLY when no listed
     * key yields a decisive value, so a caller expressing "key absent vs explicit false" (e.g.
     * `unverified_sender`) can distinguish the two.
     */
    fun bool(o: JSONObject, vararg keys: String): Boolean? {
        for (k in keys) {
            if (!o.has(k) || o.isNull(k)) continue
            // Strings are lowercased but not trimmed, so " true" counts as unreadable. A number is
            // compared after toInt, so 0.5 reads as false.
            when (val v = o.opt(k)) {
                is Boolean -> return v
                is Number -> return v.toInt() != 0
                is String -> when (v.lowercase()) {
                    "1", "true", "yes" -> return true
                    "0", "false", "no" -> return false
                    // else: unreadable string -> fall through to the next key, NOT a false default
                }
            }
        }
        return null
    }

    /**
     * toInt keeps only the low 32 bits, so values outside the Int range wrap instead of clamping.
     */
    fun int(o: JSONObject, vararg keys: String): Int? = long(o, *keys)?.toInt()

    /**
     * The array of objects under any of `keys` — at the top level or one wrapper deep
     * (`{data:[…]}` / `{data:{contacts:[…]}}`). Returns an empty array when nothing is found.
     */
    fun array(body: String, vararg keys: String): JSONArray {
        val trimmed = body.trim()
        // A body starting with "[" that fails to parse gives an empty array and is not retried as
        // an object.
        if (trimmed.startsWith("[")) return runCatching { JSONArray(trimmed) }.getOrDefault(JSONArray())
        return arrayIn(obj(trimmed), *keys)
    }

    fun arrayIn(o: JSONObject, vararg keys: String): JSONArray {
        // For each key in turn, the top level is checked first, then a wrapper object under that
        // key. Caller keys come before the generic wrappers, so {data:{contacts:[…]}} is found
        // with keys "contacts".
        for (k in keys.toList() + listOf("data", "items", "results")) {
            o.optJSONArray(k)?.let { return it }
            // Inside a wrapper only the caller's keys are searched; {data:{items:[…]}} is found
            // only when "items" is passed.
            o.optJSONObject(k)?.let { inner -> for (ik in keys) inner.optJSONArray(ik)?.let { return it } }
        }
        return JSONArray()
    }

    /** The JSON objects of an array; non-object entries and non-array values are skipped. */
    fun list(v: Any?): List<JSONObject> {
        val arr = v as? JSONArray ?: return emptyList()
        // optJSONObject gives null for non-object entries, so they are dropped.
        return (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }
    }

    /** Non-blank strings of an array; object entries contribute their `id` (or `name`). */
    fun strings(v: Any?): List<String> {
        val arr = v as? JSONArray ?: return emptyList()
        return (0 until arr.length()).mapNotNull {
            // Numbers, booleans and nested arrays are dropped. Objects contribute their `id`, else
            // their `name`.
            when (val x = arr.opt(it)) {
                is String -> x.takeIf { s -> s.isNotBlank() }
                is JSONObject -> str(x, "id", "name")
                else -> null
            }
        }
    }

    // ── Shared domain objects ────────────────────────────────────────────────────────────────────

    /** A single address from `{name,email}` | `"Name <a@b>"` | `"a@b"`. Null only if nothing usable. */
    fun addr(v: Any?): MailAddr? {
        return when (v) {
            is JSONObject -> {
                // An object holding only a name still yields an address, with an empty email.
                val email = str(v, "email", "address", "addr") ?: ""
                val name = str(v, "name", "display_name", "displayName") ?: ""
                if (email.isEmpty() && name.isEmpty()) null else MailAddr(name, email)
            }
            is String -> parseAddrString(v)
            else -> null
        }
    }

    /**
     * The name may be wrapped in quotes and is taken lazily up to the "<"; the address is
     * everything inside the angle brackets. `"Doe" <d@x>` gives name Doe and email d@x.
     */
    private val ADDR_RX = Regex("^\\s*\"?([^\"<]*?)\"?\\s*<([^>]+)>\\s*$")

    fun parseAddrString(s: String): MailAddr? {
        val raw = s.trim()
        if (raw.isEmpty()) return null
        val m = ADDR_RX.matchEntire(raw)
        // Without angle brackets the whole trimmed string becomes the email with an empty name; no
        // address check is made.
        return if (m != null) MailAddr(m.groupValues[1].trim(), m.groupValues[2].trim()) else MailAddr("", raw)
    }

    /** Recipient list from a JSON array (of objects/strings) OR a single (maybe comma-separated) string. */
    fun addrs(v: Any?): List<MailAddr> = when (v) {
        is JSONArray -> (0 until v.length()).mapNotNull { addr(v.opt(it)) }
        is JSONObject -> listOfNotNull(addr(v))
        is String -> v.split(Regex(",(?=(?:[^\"]*\"[^\"]*\")*[^\"]*$)")).mapNotNull { parseAddrString(it) }
        else -> emptyList()
    }

    /** `/mail/account` → eligibility + provisioning. Tolerates the `{account}` envelope and aliases. */
    fun account(o: JSONObject): MailAccount {
        // The `account` envelope is optional; a bare account object is read directly.
        val m = o.optJSONObject("account") ?: o
        // The account's own address, with `suggested_address` as the last fallback.
        val address = str(m, "address", "email", "suggested_address")
        val sl = m.optJSONObject("send_limit")
        // When absent, provisioned defaults to false but eligible defaults to true.
        return MailAccount(
            activated = bool(m, "activated", "provisioned") ?: false,
            eligible = bool(m, "eligible") ?: true,
            reason = str(m, "reason"),
            address = address,
            quotaBytes = long(m, "quota_bytes"),
            usedBytes = long(m, "used_bytes"),
            sendPerDay = sl?.let { int(it, "per_day") },
            sendUsedToday = sl?.let { int(it, "used_today") },
        )
    }

    /** `/mail/mailboxes` → a Mailbox. Falls back to the role as the id when none is given. */
    fun mailbox(o: JSONObject): Mailbox {
        val role = str(o, "role")?.lowercase()
        // Without an id the lowercased role becomes the id, then the name, then "".
        val id = str(o, "id", "mailbox_id") ?: role ?: str(o, "name") ?: ""
        val name = when {
            // Both junk and spam roles are always shown as "Spam", overriding any server name.
            role == "junk" || role == "spam" -> "Spam"
            else -> str(o, "name") ?: role?.replaceFirstChar { it.uppercase() } ?: id
        }
        // Prefer the thread counts; the other field names are fallbacks.
        return Mailbox(
            id = id, name = name, role = role,
            unread = int(o, "unread_threads", "unread_emails", "unread", "unread_count") ?: 0,
            total = int(o, "total_threads", "total_emails", "total", "total_count") ?: 0,
            color = str(o, "color"),
        )
    }

    /** A thread from a backend thread row. Canonical `thread_id`, legacy `id`/`threadId`. */
    fun thread(o: JSONObject): MailThread {
        val participants = addrs(o.opt("participants"))
        // The sender falls back to the first participant, then to an empty address.
        val from = addr(o.opt("from")) ?: participants.firstOrNull() ?: MailAddr("", "")
        // Unread: prefer the boolean `unread`; else derive from a positive unread count, else read.
        val unread = when {
            // The presence of `unread` decides on its own: a null or unreadable value there gives
            // false and never falls back to the unread count.
            o.has("unread") -> bool(o, "unread") ?: false
            else -> (int(o, "unread_count", "unreadCount") ?: 0) > 0
        }
        val id = str(o, "thread_id", "id", "threadId") ?: ""
        return MailThread(
            id = id,
            emailId = str(o, "email_id", "emailId"),
            subject = str(o, "subject") ?: "",
            snippet = str(o, "snippet", "preview") ?: "",
            from = from,
            participants = participants,
            // Canonical `date_ms`/`last_date_ms`; legacy `lastDateMs`, `received_at_ms`, ISO `date`.
            lastDateMs = time(o, "date_ms", "last_date_ms", "lastDateMs", "received_at_ms", "date"),
            unread = unread,
            flagged = bool(o, "flagged", "starred") ?: false,
            hasAttachments = bool(o, "has_attachments", "hasAttachments", "has_attachment") ?: false,
            messageCount = int(o, "message_count", "messageCount", "count") ?: 1,
            labels = strings(o.opt("labels")),
            mailboxIds = strings(o.opt("mailbox_ids") ?: o.opt("mailboxIds")),
            snoozedUntilMs = long(o, "snoozed_until_ms", "snoozedUntilMs")?.takeIf { it > 0 },
            unverifiedSender = bool(o, "unverified_sender") ?: false,
        )
    }

    /** `/mail/threads` → ThreadPage{threads,nextCursor}. Tolerates `data:[…]` / `threads`. */
    fun page(body: String): ThreadPage {
        val arr = array(body, "threads")
        // Threads that resolved to an empty id are dropped below.
        val threads = (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }
            .map { thread(it) }
            .filter { it.id.isNotEmpty() }
        // The cursor is read only from an object body; a bare array body has no cursor.
        val root = if (body.trim().startsWith("{")) obj(body) else JSONObject()
        return ThreadPage(threads = threads, nextCursor = str(root, "next_cursor", "nextCursor", "cursor"))
    }

    // ── Messages & attachments ───────────────────────────────────────────────────────────────────

    fun attachment(o: JSONObject): MailAttachment {
        // blob_id is preferred over upload_id, yet isUpload is set whenever upload_id is present,
        // even alongside a blob_id.
        val id = str(o, "blob_id", "upload_id", "id", "blobId") ?: ""
        return MailAttachment(
            id = id,
            name = str(o, "name", "filename", "file_name") ?: "attachment",
            type = str(o, "type", "content_type", "mime") ?: "application/octet-stream",
            size = long(o, "size", "bytes") ?: 0L,
            inline = bool(o, "inline", "is_inline") ?: false,
            cid = str(o, "cid", "content_id")?.trim('<', '>'),
            url = str(o, "url"),
            warning = str(o, "warning"),
            isUpload = o.has("upload_id"),
        )
    }

    fun security(o: JSONObject): MailSecurity {
        val sec = o.optJSONObject("security")
        // A nested `security.auth` is preferred over a top-level `auth`.
        val auth = sec?.optJSONObject("auth") ?: o.optJSONObject("auth")
        val reasons = mutableListOf<String>()
        sec?.let { reasons += strings(it.opt("reasons")) }
        when (val w = o.opt("warnings")) {
            is JSONArray -> for (i in 0 until w.length()) when (val x = w.opt(i)) {
                is JSONObject -> str(x, "kind", "code", "type")?.let { reasons += it }
                is String -> reasons += x
            }
        }
        val spf = auth?.let { str(it, "spf") }
        val dkim = auth?.let { str(it, "dkim") }
        val dmarc = auth?.let { str(it, "dmarc") }
        val dangerous = setOf("dmarc_fail", "display_name_spoof", "lookalike_domain", "dangerous_link", "phishing", "spoof")
        // A server-supplied level wins outright. Otherwise any dangerous reason gives "danger",
        // any other reason gives "caution", and no reasons gives "ok".
        val level = sec?.let { str(it, "level") }?.lowercase()
            ?: when {
                reasons.any { it in dangerous } -> "danger"
                reasons.isNotEmpty() -> "caution"
                else -> "ok"
            }
        // Unverified sender: the `security` object first, then the top level, then a failed `auth.verified`.
        val unverified = sec?.let { bool(it, "unverified_sender") }
            ?: bool(o, "unverified_sender")
            ?: (auth?.let { bool(it, "verified") } == false)
        // The warning flag can be true while the level is "ok", because an unverified sender alone
        // sets it. An absent `auth.verified` does not count as unverified.
        val hasWarning = unverified || reasons.isNotEmpty()
        // Reasons are collected from both `security.reasons` and the top-level `warnings`, so
        // duplicates are removed here.
        return MailSecurity(hasWarning, level, reasons.distinct(), spf, dkim, dmarc)
    }

    /**
     * Build a message from a body object; tolerant of every known body-field shape and a missing
     * `security`/`attachments` block.
     */
    fun message(o: JSONObject, threadId: String): MailMessage {
        val html = str(o, "html", "body_html", "html_body")
        // Attachments with no usable id are dropped.
        val atts = list(o.opt("attachments")).map { attachment(it) }.filter { it.id.isNotEmpty() }
        return MailMessage(
            id = str(o, "email_id", "id", "emailId") ?: "",
            threadId = str(o, "thread_id", "threadId") ?: threadId,
            from = addr(o.opt("from")) ?: MailAddr("", ""),
            to = addrs(o.opt("to")),
            cc = addrs(o.opt("cc")),
            bcc = addrs(o.opt("bcc")),
            replyTo = addrs(o.opt("reply_to") ?: o.opt("replyTo")),
            subject = str(o, "subject") ?: "",
            dateMs = time(o, "date_ms", "dateMs", "received_at_ms", "sent_at_ms", "date"),
            html = html,
            text = str(o, "text", "body_text", "text_body", "body"),
            preview = str(o, "preview", "snippet") ?: "",
            attachments = atts,
            unread = bool(o, "unread") ?: false,
            flagged = bool(o, "flagged", "starred") ?: false,
            messageId = str(o, "message_id", "rfc_message_id"),
            isDraft = bool(o, "is_draft") ?: false,
            security = security(o),
            remoteImagesBlocked = int(o, "remote_images_blocked") ?: (if (bool(o, "has_remote_images") == true) 1 else 0),
            imagesAllowed = bool(o, "images_allowed") ?: false,
        )
    }

    /**
     * `/mail/threads/{id}` → [MailThreadDetail]. Accepts `{thread:{…, messages:[…]}}`,
     * `{thread:{emails:[…]}}`, or a bare `{emails/messages:[…]}`. Messages sorted oldest→newest.
     */
    fun detail(body: String): MailThreadDetail {
        val root = obj(body)
        val t = root.optJSONObject("thread") ?: root
        // This is only a fallback; a message's own thread_id wins inside message().
        val threadId = str(t, "thread_id", "id") ?: ""
        val messages = arrayIn(t, "messages", "emails")
            .let { a -> (0 until a.length()).mapNotNull { a.optJSONObject(it) }.map { message(it, threadId) } }
            .sortedBy { it.dateMs }
        return MailThreadDetail(
            id = threadId,
            subject = str(t, "subject") ?: messages.lastOrNull()?.subject ?: "",
            messages = messages,
        )
    }

    // ── Contacts, signatures, settings & outbox ──────────────────────────────────────────────────

    /** One contact row `{name, email|address, source}`; null when it has no address. */
    fun contact(o: JSONObject): MailContact? { return MailContact(
        name = str(o, "name", "display_name") ?: "",
        email = str(o, "email", "address") ?: return null,
        // Absent source → "" rather than an invented tag; explicit tags are preserved verbatim.
        source = str(o, "source") ?: "",
    ) }

    /** Signatures list — a bare array or a `signatures`/`data`/`items`/`results` envelope via [array]. */
    fun signatures(body: String): List<MailSignature> =
        array(body, "signatures").let { a ->
            (0 until a.length()).mapNotNull { a.optJSONObject(it) }.map { o ->
                MailSignature(
                    id = str(o, "id"),
                    name = str(o, "name") ?: "Signature",
                    html = str(o, "html") ?: "",
                    text = str(o, "text") ?: "",
                    defaultNew = bool(o, "default_new") ?: false,
                    defaultReply = bool(o, "default_reply") ?: false,
                )
            }
        }

    /** Vacation envelope `{vacation:{...}}` or the bare object. From/to are epoch-ms or ISO. */
    fun vacation(o: JSONObject): MailVacation {
        // From/to go through long(), not time(), so seconds are not scaled to ms; ISO strings
        // still yield ms.
        val v = o.optJSONObject("vacation") ?: o
        return MailVacation(
            enabled = bool(v, "enabled", "vacation_enabled") ?: false,
            subject = str(v, "subject", "vacation_subject") ?: "",
            text = str(v, "text", "body", "vacation_body") ?: (str(v, "html")?.let { MailHtml.htmlToText(it) } ?: ""),
            fromMs = long(v, "from_ms", "start_ms", "vacation_start_ms"),
            toMs = long(v, "to_ms", "end_ms", "vacation_end_ms"),
        )
    }

    /**
     * The remote-images mode is lowercased and defaults to "ask" when absent.
     */
    fun prefs(o: JSONObject): MailServerPrefs = MailServerPrefs(
        pushPreviews = bool(o, "push_previews") ?: false,
        remoteImages = str(o, "remote_images")?.lowercase() ?: "ask",
    )

    /**
     * release_ms is preferred over undo_until_ms; 0 means no release time was given.
     */
    fun sendResult(o: JSONObject): SendResult = SendResult(
        outboxId = str(o, "outbox_id", "id", "send_id") ?: "",
        status = str(o, "status") ?: "pending",
        releaseMs = long(o, "release_ms", "undo_until_ms") ?: 0L,
        emailId = str(o, "email_id"),
    )

    /** One `/mail/outbox` row — the server-side undo-send release window + scheduled items. */
    fun outboxItem(o: JSONObject): ServerOutboxItem = ServerOutboxItem(
        outboxId = str(o, "outbox_id", "id") ?: "",
        status = str(o, "status") ?: "pending",
        releaseMs = long(o, "release_ms") ?: 0L,
        emailId = str(o, "email_id"),
        subject = str(o, "subject") ?: "",
        to = addrs(o.opt("to")).map { it.display },
        scheduled = bool(o, "scheduled") ?: false,
        createdMs = long(o, "created_ms") ?: 0L,
    )
}
