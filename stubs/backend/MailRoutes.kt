/** Stand-in for the mail endpoints: mailboxes per user, threads, drafts, uploads, an undo-send outbox that delivers into the recipients' inboxes, and the mail settings. */
package backend

import java.util.Collections
import java.util.UUID
import java.util.WeakHashMap
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import okhttp3.mockwebserver.MockResponse
import okio.Buffer

/** One stored message, in the shape the thread endpoint answers. */
private class MailMsg(
    val emailId: String, val convId: String, val from: JsonObject, val to: JsonArray, val cc: JsonArray,
    val bcc: JsonArray, val subject: String, val html: String, val text: String, val dateMs: Long,
    val attachments: JsonArray, val inReplyTo: String?,
)

/** A conversation as one user sees it: its folder, labels, flags and read state. */
private class MailConv(val id: String) {
    var folder = "inbox"
    val labels = LinkedHashSet<String>()
    var flagged = false
    var snoozedUntil = 0L
    val emailIds = mutableListOf<String>()
    val unread = HashSet<String>()
}

/** A send held for its undo window (or until its scheduled time). */
private class PendingSend(val outboxId: String, val owner: String, val draft: JsonObject, val releaseMs: Long,
                          val scheduled: Boolean, val createdMs: Long, val emailId: String)

private class MailUser(val userId: String) {
    var address: String? = null
    var activated = false
    val convs = LinkedHashMap<String, MailConv>()
    val labels = LinkedHashMap<String, String>()   // label id → name
    val drafts = LinkedHashMap<String, JsonObject>()
    var signatures: JsonArray = JsonArray(emptyList())
    var vacation: JsonObject = buildJsonObject { put("enabled", false) }
    var prefs: JsonObject = buildJsonObject { put("push_previews", false); put("remote_images", "ask") }
    val trustedSenders = HashSet<String>()
    /** Senders the vacation responder has already answered during the current absence. */
    val vacationAnswered = HashSet<String>()
}

private class MailWorld {
    val users = HashMap<String, MailUser>()
    val messages = HashMap<String, MailMsg>()
    val uploads = HashMap<String, Triple<String, String, ByteArray>>()   // id → (name, type, bytes)
    val outbox = LinkedHashMap<String, PendingSend>()
}

private val mailState: MutableMap<Backend, MailWorld> = Collections.synchronizedMap(WeakHashMap())
private fun Backend.mailWorld(): MailWorld = synchronized(mailState) { mailState.getOrPut(this) { MailWorld() } }

private const val MAIL_DOMAIN = "mail.example"
private val SYSTEM = listOf("inbox", "starred", "snoozed", "sent", "drafts", "archive", "junk", "trash")

private fun mailErr(code: Int, error: String) = Backend.json(code, buildJsonObject { put("error", error) })
private fun ok() = Backend.json(200, buildJsonObject { put("ok", true) })
private fun JsonObject.s(k: String): String? = (this[k] as? JsonPrimitive)?.takeIf { it !is JsonNull }?.contentOrNull
private fun JsonObject.arr(k: String): JsonArray = this[k] as? JsonArray ?: JsonArray(emptyList())
private fun JsonElement.email(): String? = when (this) {
    is JsonObject -> s("email")
    is JsonPrimitive -> contentOrNull?.let { Regex("<([^>]+)>").find(it)?.groupValues?.get(1) ?: it }
    else -> null
}?.trim()?.lowercase()

/** The local part for a display name, as the app derives it: letters and digits, other runs a dot. */
private fun slugOf(name: String): String =
    name.trim().lowercase().map { if (it.isLetterOrDigit() && it.code < 128) it else '.' }
        .joinToString("").split('.').filter { it.isNotEmpty() }.joinToString(".")

internal fun Backend.mailRoutes(c: Backend.Call, me: String): MockResponse? {
    val p = c.path
    if (!p.startsWith("/v1/mail/")) return null
    val w = mailWorld()
    synchronized(w) {
        deliverDue(w)
        val u = w.users.getOrPut(me) { MailUser(me) }
        val seg = p.removePrefix("/v1/mail/").split('/')
        if (seg[0] == "me") return Backend.json(200, accountJson(u))
        if (seg[0] == "activate" && c.method == "POST") {
            if (!u.activated) {
                val base = slugOf(users[me]?.s("display_name").orEmpty()).ifBlank { me.lowercase() }
                var addr = "$base@$MAIL_DOMAIN"
                var n = 2
                while (w.users.values.any { it !== u && it.address == addr }) addr = "$base${n++}@$MAIL_DOMAIN"
                u.address = addr; u.activated = true
            }
            return Backend.json(200, accountJson(u))
        }
        if (!u.activated) return Backend.json(404, buildJsonObject { put("error", "not_activated") })
        return when {
            seg[0] == "deactivate" && c.method == "POST" -> {
                if (c.str("confirm")?.trim()?.lowercase() != u.address) mailErr(400, "confirmation_required")
                else { u.activated = false; u.convs.clear(); u.drafts.clear(); ok() }
            }
            seg[0] == "mailboxes" && c.method == "GET" -> Backend.json(200, buildJsonObject {
                put("mailboxes", buildJsonArray {
                    SYSTEM.forEach { role ->
                        val inIt = u.convs.values.filter { inMailbox(w, u, it, role) }
                        add(buildJsonObject {
                            put("id", role); put("role", role)
                            put("total_threads", if (role == "drafts") u.drafts.size else inIt.size)
                            put("unread_threads", inIt.count { it.unread.isNotEmpty() })
                        })
                    }
                    u.labels.forEach { (id, name) ->
                        val inIt = u.convs.values.filter { id in it.labels }
                        add(buildJsonObject {
                            put("id", id); put("name", name)
                            put("total_threads", inIt.size); put("unread_threads", inIt.count { it.unread.isNotEmpty() })
                        })
                    }
                })
            })
            seg[0] == "mailboxes" && c.method == "POST" -> {
                val id = "l_" + UUID.randomUUID().toString().take(8)
                u.labels[id] = c.str("name").orEmpty().ifBlank { "Label" }
                Backend.json(200, buildJsonObject { put("id", id) })
            }
            seg[0] == "threads" && seg.size == 1 -> threadList(w, u, c)
            seg[0] == "threads" && seg.size == 3 && seg[2] == "snooze" -> {
                val conv = u.convs[seg[1]] ?: return mailErr(404, "not_found")
                conv.snoozedUntil = if (c.method == "DELETE") 0L else (c.body["until_ms"] as? JsonPrimitive)?.longOrNull ?: 0L
                ok()
            }
            seg[0] == "threads" && seg.size == 2 && c.method == "GET" && seg[1].startsWith("draft-") -> {
                val d = u.drafts[seg[1].removePrefix("draft-")] ?: return mailErr(404, "not_found")
                Backend.json(200, buildJsonObject {
                    put("thread", buildJsonObject {
                        put("thread_id", seg[1]); put("subject", d.s("subject").orEmpty())
                        put("messages", buildJsonArray { add(draftJson(seg[1], d, u)) })
                    })
                })
            }
            seg[0] == "threads" && seg.size == 2 && c.method == "GET" -> {
                val conv = u.convs[seg[1]] ?: return mailErr(404, "not_found")
                if (c.query("mark_read") == "1") conv.unread.clear()
                val images = c.query("images") == "1"
                val msgs = conv.emailIds.mapNotNull { w.messages[it] }
                Backend.json(200, buildJsonObject {
                    put("thread", buildJsonObject {
                        put("thread_id", conv.id)
                        put("subject", msgs.lastOrNull()?.subject.orEmpty())
                        put("messages", buildJsonArray { msgs.forEach { add(messageJson(it, conv, u, images)) } })
                    })
                })
            }
            seg[0] == "actions" && c.method == "POST" -> {
                val ids = c.body.arr("thread_ids").mapNotNull { (it as? JsonPrimitive)?.contentOrNull }
                val target = c.str("mailbox_id")
                // A draft's row goes with trash or delete, as the app's own mail fallback does it.
                if (c.str("action") in setOf("trash", "delete")) ids.forEach { u.drafts.remove(it.removePrefix("draft-")) }
                ids.mapNotNull { u.convs[it] }.forEach { conv ->
                    when (c.str("action")) {
                        "archive" -> conv.folder = "archive"
                        "trash" -> conv.folder = "trash"
                        "inbox", "not_spam" -> conv.folder = "inbox"
                        "spam" -> conv.folder = "junk"
                        "move" -> conv.folder = target?.let { t -> if (t in u.labels) conv.folder else t } ?: conv.folder
                        "delete" -> u.convs.remove(conv.id)
                        "read" -> conv.unread.clear()
                        "unread" -> conv.emailIds.lastOrNull()?.let { conv.unread += it }
                        "flag" -> conv.flagged = true
                        "unflag" -> conv.flagged = false
                        "label_add" -> target?.takeIf { it in u.labels }?.let { conv.labels += it }
                        "label_remove" -> target?.let { conv.labels -= it }
                    }
                }
                ok()
            }
            seg[0] == "senders" && seg.getOrNull(1) == "images" && c.method == "POST" -> {
                val sender = c.str("sender")?.lowercase().orEmpty()
                if ((c.body["allow"] as? JsonPrimitive)?.booleanOrNull == true) u.trustedSenders += sender else u.trustedSenders -= sender
                ok()
            }
            seg[0] == "uploads" && c.method == "POST" -> {
                val id = "up_" + UUID.randomUUID().toString().take(12)
                val bytes = c.req.body.readByteArray()
                val name = c.query("name").orEmpty().ifBlank { "attachment" }
                val type = c.req.getHeader("Content-Type")?.substringBefore(';') ?: "application/octet-stream"
                if (bytes.size > 25L * 1024 * 1024) return mailErr(413, "too_large")
                w.uploads[id] = Triple(name, type, bytes)
                Backend.json(200, buildJsonObject { put("upload_id", id); put("name", name); put("type", type); put("size", bytes.size) })
            }
            seg[0] == "messages" && seg.size == 4 && seg[2] == "attachments" && c.method == "GET" -> {
                val msg = w.messages[seg[1]]
                val visible = msg != null && u.convs[msg.convId]?.emailIds?.contains(msg.emailId) == true
                val up = if (visible) w.uploads[seg[3]] else null
                if (up == null) mailErr(404, "not_found")
                else MockResponse().setResponseCode(200).setHeader("Content-Type", up.second).setBody(Buffer().write(up.third))
            }
            seg[0] == "drafts" -> when (c.method) {
                "POST" -> { val id = "d_" + UUID.randomUUID().toString().take(10); u.drafts[id] = c.body; Backend.json(200, buildJsonObject { put("draft_id", id) }) }
                "PUT" -> if (seg.getOrNull(1) in u.drafts) { u.drafts[seg[1]] = c.body; Backend.json(200, buildJsonObject { put("draft_id", seg[1]) }) } else mailErr(404, "not_found")
                "DELETE" -> { u.drafts.remove(seg.getOrNull(1)); ok() }
                else -> mailErr(405, "method_not_allowed")
            }
            seg[0] == "send" && c.method == "POST" -> send(w, u, c)
            seg[0] == "outbox" && c.method == "GET" -> Backend.json(200, buildJsonObject {
                put("items", buildJsonArray {
                    w.outbox.values.filter { it.owner == me }.forEach { s ->
                        add(buildJsonObject {
                            put("outbox_id", s.outboxId); put("status", "pending"); put("release_ms", s.releaseMs)
                            put("email_id", s.emailId); put("subject", s.draft.s("subject").orEmpty())
                            put("to", s.draft.arr("to")); put("scheduled", s.scheduled); put("created_ms", s.createdMs)
                        })
                    }
                })
            })
            seg[0] == "outbox" && seg.size == 2 && c.method == "DELETE" -> {
                val s = w.outbox[seg[1]]?.takeIf { it.owner == me } ?: return mailErr(409, "already_sent")
                w.outbox.remove(s.outboxId)
                val draftId = s.draft.s("draft_id") ?: ("d_" + UUID.randomUUID().toString().take(10))
                u.drafts[draftId] = s.draft
                Backend.json(200, buildJsonObject { put("draft_id", draftId); put("bcc", s.draft.arr("bcc")) })
            }
            seg[0] == "contacts" && c.method == "GET" -> {
                val q = c.query("q").orEmpty().trim().lowercase()
                val limit = c.query("limit")?.toIntOrNull() ?: 10
                val people = w.users.values.filter { it.activated && it !== u && it.address != null }.map {
                    (users[it.userId]?.s("display_name").orEmpty()) to it.address!!
                }
                val seen = u.convs.values.flatMap { cv -> cv.emailIds.mapNotNull { w.messages[it] } }
                    .flatMap { m -> listOf(m.from) + m.to.filterIsInstance<JsonObject>() }
                    .mapNotNull { o -> o.s("email")?.let { (o.s("name").orEmpty()) to it.lowercase() } }
                val all = (people + seen).filter { it.second != u.address }.distinctBy { it.second }
                    .filter { q.isEmpty() || it.first.lowercase().contains(q) || it.second.contains(q) }.take(limit)
                Backend.json(200, buildJsonObject {
                    put("contacts", buildJsonArray { all.forEach { (n, e) -> add(buildJsonObject { put("name", n); put("email", e); put("source", "directory") }) } })
                })
            }
            seg[0] == "signatures" && c.method == "GET" -> Backend.json(200, buildJsonObject { put("signatures", u.signatures) })
            seg[0] == "signatures" && c.method == "PUT" -> {
                u.signatures = JsonArray(c.body.arr("signatures").mapIndexed { i, e ->
                    val o = e as JsonObject
                    if (o.s("id") != null) o else JsonObject(o + ("id" to JsonPrimitive("sig_${System.nanoTime()}_$i")))
                })
                ok()
            }
            seg[0] == "vacation" && c.method == "GET" -> Backend.json(200, buildJsonObject { put("vacation", u.vacation) })
            seg[0] == "vacation" && c.method == "PUT" -> { u.vacation = c.body; u.vacationAnswered.clear(); ok() }
            seg[0] == "preferences" && c.method == "GET" -> Backend.json(200, u.prefs)
            seg[0] == "preferences" && c.method == "PUT" -> { u.prefs = JsonObject(u.prefs + c.body); ok() }
            else -> mailErr(404, "not_found")
        }
    }
}

private fun Backend.accountJson(u: MailUser) = buildJsonObject {
    put("activated", u.activated)
    put("eligible", true)
    if (u.activated) put("address", u.address)
    else put("suggested_address", slugOf(users[u.userId]?.s("display_name").orEmpty()).ifBlank { u.userId.lowercase() } + "@" + MAIL_DOMAIN)
    put("quota_bytes", 1024L * 1024 * 1024)
    // What the user's conversations hold (texts and attachments), and the recipients of what they sent since midnight (UTC).
    val w = mailWorld()
    val held = u.convs.values.flatMap { it.emailIds }.toSet().mapNotNull { w.messages[it] }
    put("used_bytes", held.sumOf { m -> m.html.length + m.text.length + m.attachments.sumOf { ((it as JsonObject)["size"] as? JsonPrimitive)?.longOrNull ?: 0L } })
    val midnight = java.time.LocalDate.now(java.time.ZoneOffset.UTC).atStartOfDay().toInstant(java.time.ZoneOffset.UTC).toEpochMilli()
    put("send_limit", buildJsonObject { put("per_day", 500); put("used_today", held.filter { it.from.s("email") == u.address && it.dateMs >= midnight }.sumOf { it.to.size + it.cc.size + it.bcc.size }) })
}

/** POST /v1/notes/share-email: a note mailed to [to] from the user's mailbox, its PDF attached; delivered as a send is. */
internal fun Backend.mailNote(me: String, to: List<String>, subject: String, text: String, pdf: ByteArray?, pdfName: String?) {
    val w = mailWorld()
    synchronized(w) {
        val u = w.users.getOrPut(me) { MailUser(me) }
        val atts = pdf?.let { bytes ->
            val id = "up_" + UUID.randomUUID().toString().take(10)
            w.uploads[id] = Triple(pdfName ?: "note.pdf", "application/pdf", bytes)
            listOf(buildJsonObject { put("upload_id", id) })
        }.orEmpty()
        val d = buildJsonObject {
            put("to", JsonArray(to.map { a -> buildJsonObject { put("email", a) } })); put("subject", subject); put("text", text)
            put("attachments", JsonArray(atts))
        }
        val now = System.currentTimeMillis()
        val id = "ob_" + UUID.randomUUID().toString().take(10)
        w.outbox[id] = PendingSend(id, me, d, now, false, now, "e_" + UUID.randomUUID().toString().take(12))
        deliverDue(w)
    }
}

/** Whether [conv] shows in the mailbox named by [key] (a role, or a label id). */
private fun inMailbox(w: MailWorld, u: MailUser, conv: MailConv, key: String): Boolean {
    val now = System.currentTimeMillis()
    val snoozed = conv.snoozedUntil > now
    return when (key) {
        "inbox" -> conv.folder == "inbox" && !snoozed
        "starred" -> conv.flagged && conv.folder != "trash"
        "snoozed" -> snoozed
        "sent" -> conv.emailIds.any { w.messages[it]?.from?.s("email") == u.address } && conv.folder != "trash"
        "drafts" -> false
        else -> if (key in u.labels) key in conv.labels else conv.folder == key
    }
}

private fun threadList(w: MailWorld, u: MailUser, c: Backend.Call): MockResponse {
    val limit = (c.query("limit")?.toIntOrNull() ?: 30).coerceIn(1, 200)
    val offset = c.query("cursor")?.toIntOrNull() ?: 0
    val q = c.query("q")
    val convs = u.convs.values.filter { conv ->
        if (q != null) matches(w, conv, q) else inMailbox(w, u, conv, c.query("mailbox") ?: "inbox")
    }.sortedByDescending { conv -> conv.emailIds.mapNotNull { w.messages[it]?.dateMs }.maxOrNull() ?: 0L }
    val page = convs.drop(offset).take(limit)
    return Backend.json(200, buildJsonObject {
        put("threads", buildJsonArray {
            // Drafts lists the user's saved drafts, newest first, each as a one-message thread.
            if (q == null && c.query("mailbox") == "drafts") u.drafts.entries.reversed().forEach { (id, d) -> add(draftJson("draft-$id", d, u, row = true)) }
            page.forEach { conv ->
                val msgs = conv.emailIds.mapNotNull { w.messages[it] }
                val last = msgs.lastOrNull() ?: return@forEach
                add(buildJsonObject {
                    put("thread_id", conv.id); put("email_id", last.emailId)
                    put("subject", last.subject); put("snippet", last.text.take(140))
                    put("from", last.from)
                    put("participants", JsonArray(msgs.map { it.from }.distinctBy { it.s("email") }))
                    put("date_ms", last.dateMs); put("unread", conv.unread.isNotEmpty()); put("flagged", conv.flagged)
                    put("has_attachments", msgs.any { it.attachments.isNotEmpty() }); put("message_count", msgs.size)
                    put("labels", JsonArray(conv.labels.map { JsonPrimitive(it) }))
                    put("mailbox_ids", JsonArray(listOf(JsonPrimitive(conv.folder))))
                    put("snoozed_until_ms", conv.snoozedUntil)
                })
            }
        })
        if (offset + limit < convs.size) put("next_cursor", (offset + limit).toString())
    })
}

/** The search grammar the app sends: free words, from:, is:unread, is:flagged, has:attachment, after:/before: dates. */
private fun matches(w: MailWorld, conv: MailConv, q: String): Boolean {
    val msgs = conv.emailIds.mapNotNull { w.messages[it] }
    val terms = Regex("\\S+:\"[^\"]*\"|\\S+").findAll(q).map { it.value }.toList()
    val df = java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.US)
    return terms.all { t ->
        val v = t.substringAfter(':').trim('"').lowercase()
        when {
            t.startsWith("from:") -> msgs.any { (it.from.s("email").orEmpty() + " " + it.from.s("name").orEmpty()).lowercase().contains(v) }
            t == "is:unread" -> conv.unread.isNotEmpty()
            t == "is:flagged" -> conv.flagged
            t == "has:attachment" -> msgs.any { it.attachments.isNotEmpty() }
            t.startsWith("after:") -> runCatching { df.parse(v)!!.time }.getOrNull()?.let { a -> msgs.any { it.dateMs >= a } } ?: true
            t.startsWith("before:") -> runCatching { df.parse(v)!!.time }.getOrNull()?.let { b -> msgs.any { it.dateMs < b } } ?: true
            else -> msgs.any { (it.subject + " " + it.text).lowercase().contains(t.lowercase()) }
        }
    }
}

/** A saved draft as a list row and as its thread's one message. */
private fun draftJson(threadId: String, d: JsonObject, u: MailUser, row: Boolean = false) = buildJsonObject {
    put("thread_id", threadId); put("email_id", threadId.removePrefix("draft-")); put("is_draft", true)
    val me = buildJsonObject { put("name", "You"); put("email", u.address) }
    put("from", if (row) d.arr("to").firstOrNull() ?: me else me)   // a row names whom it is to
    put("to", d.arr("to")); put("cc", d.arr("cc")); put("bcc", d.arr("bcc"))
    put("subject", d.s("subject").orEmpty()); put("date_ms", System.currentTimeMillis())
    put("html", d.s("html").orEmpty()); put("text", d.s("text").orEmpty()); put("snippet", d.s("text").orEmpty().take(140))
    put("mailbox_ids", JsonArray(listOf(JsonPrimitive("drafts"))))
}

private fun messageJson(m: MailMsg, conv: MailConv, u: MailUser, images: Boolean) = buildJsonObject {
    put("email_id", m.emailId); put("thread_id", conv.id)
    put("from", m.from); put("to", m.to); put("cc", m.cc)
    if (m.from.s("email") == u.address) put("bcc", m.bcc)
    put("subject", m.subject); put("date_ms", m.dateMs)
    put("html", m.html); put("text", m.text); put("preview", m.text.take(140))
    put("unread", m.emailId in conv.unread); put("flagged", conv.flagged)
    put("images_allowed", images || m.from.s("email") in u.trustedSenders)
    put("attachments", m.attachments)
    // The scan a mail server runs: a sender's name holding another address, a link the link check finds dangerous.
    val reasons = buildList {
        if (Regex("[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+").findAll(m.from.s("name").orEmpty()).any { it.value != m.from.s("email") }) add("display_name_address")
        if (Regex("href=[\"']([^\"']+)").findAll(m.html).any { linkVerdict(it.groupValues[1]).first == "dangerous" }) add("dangerous_link")
    }
    put("security", buildJsonObject {
        put("level", if ("dangerous_link" in reasons) "danger" else if (reasons.isNotEmpty()) "caution" else "ok")
        put("reasons", JsonArray(reasons.map { JsonPrimitive(it) }))
        // SPF, DKIM and DMARC always come back as pass in this stub, whoever the sender is and
        // whatever the message holds. A mail server following those standards checks each one
        // against the sending domain's DNS records and the message's signature, and can report
        // fail or none.
        put("auth", buildJsonObject { put("spf", "pass"); put("dkim", "pass"); put("dmarc", "pass") })
    })
}

private fun Backend.send(w: MailWorld, u: MailUser, c: Backend.Call): MockResponse {
    val d = c.body
    val rcpts = (d.arr("to") + d.arr("cc") + d.arr("bcc")).mapNotNull { it.email() }
    if (rcpts.isEmpty()) return mailErr(400, "no_recipients")
    // An address of this domain that no mailbox holds is refused, as a mail server refuses an unknown local user.
    if (rcpts.any { r -> r.endsWith("@$MAIL_DOMAIN") && w.users.values.none { it.activated && it.address == r } }) return mailErr(400, "unknown_recipient")
    // Each attachment must be an upload of this stand-in (or a blob of a message the user can see).
    d.arr("attachments").filterIsInstance<JsonObject>().forEach { a ->
        val id = a.s("upload_id") ?: a.s("blob_id")
        if (id == null || id !in w.uploads) return mailErr(400, "attachment_not_found")
    }
    val now = System.currentTimeMillis()
    val sendAt = (d["send_at"] as? JsonPrimitive)?.longOrNull
    val undo = ((d["undo_window_s"] as? JsonPrimitive)?.intOrNull ?: 10).coerceIn(0, 30)
    val release = sendAt ?: (now + undo * 1000L)
    val s = PendingSend("ob_" + UUID.randomUUID().toString().take(10), u.userId, d, release, sendAt != null, now,
        "e_" + UUID.randomUUID().toString().take(12))
    w.outbox[s.outboxId] = s
    d.s("draft_id")?.let { u.drafts.remove(it) }
    if (release <= now) deliverDue(w)
    return Backend.json(202, buildJsonObject {
        put("outbox_id", s.outboxId); put("status", if (w.outbox.containsKey(s.outboxId)) "pending" else "sent")
        put("release_ms", s.releaseMs); put("email_id", s.emailId)
    })
}

/** Deliver every held send whose time has come: into the sender's conversation and each recipient's inbox. */
private fun Backend.deliverDue(w: MailWorld) {
    val now = System.currentTimeMillis()
    val due = w.outbox.values.filter { it.releaseMs <= now }
    due.forEach { s ->
        w.outbox.remove(s.outboxId)
        val sender = w.users[s.owner] ?: return@forEach
        val d = s.draft
        val inReplyTo = d.s("in_reply_to")
        val conv = inReplyTo?.let { w.messages[it]?.convId } ?: ("t_" + UUID.randomUUID().toString().take(10))
        val fromName = users[s.owner]?.s("display_name").orEmpty()
        val atts = JsonArray(d.arr("attachments").filterIsInstance<JsonObject>().mapNotNull { a ->
            val id = a.s("upload_id") ?: a.s("blob_id") ?: return@mapNotNull null
            val up = w.uploads[id] ?: return@mapNotNull null
            buildJsonObject { put("blob_id", id); put("name", up.first); put("type", up.second); put("size", up.third.size) }
        })
        val msg = MailMsg(s.emailId, conv, buildJsonObject { put("name", fromName); put("email", sender.address) },
            d.arr("to"), d.arr("cc"), d.arr("bcc"), d.s("subject").orEmpty(), d.s("html").orEmpty(),
            d.s("text").orEmpty(), now, atts, inReplyTo)
        w.messages[msg.emailId] = msg
        // The sender's copy: its conversation keeps its folder; a new one starts outside the inbox.
        sender.convs.getOrPut(conv) { MailConv(conv).also { it.folder = "sent" } }.emailIds += msg.emailId
        val rcpts = (d.arr("to") + d.arr("cc") + d.arr("bcc")).mapNotNull { it.email() }.toSet()
        w.users.values.filter { it.activated && it.address in rcpts && it !== sender }.forEach { r ->
            val rc = r.convs.getOrPut(conv) { MailConv(conv) }
            rc.emailIds += msg.emailId; rc.unread += msg.emailId
            if (rc.folder != "junk") rc.folder = "inbox"
            rc.snoozedUntil = 0L
            vacationReply(w, r, sender, msg)
            // The new mail is announced on the recipient's socket, as the mail notifier reads it.
            chats.deliver(r.userId, buildJsonObject {
                put("type", "mail-new")
                put("payload", buildJsonObject {
                    put("thread_id", conv); put("mailbox_id", rc.folder); put("from_name", fromName); put("from_email", sender.address)
                    put("subject", msg.subject); put("snippet", msg.text.take(200))
                    put("unread_total", r.convs.values.count { it.folder == "inbox" && it.unread.isNotEmpty() })
                })
            })
        }
    }
}

/** The recipient's vacation responder: one answer per sender while it is on and inside its dates. */
private fun Backend.vacationReply(w: MailWorld, r: MailUser, sender: MailUser, msg: MailMsg) {
    val v = r.vacation
    val now = System.currentTimeMillis()
    val on = (v["enabled"] as? JsonPrimitive)?.booleanOrNull == true &&
        ((v["from_ms"] as? JsonPrimitive)?.longOrNull ?: 0L) <= now &&
        ((v["to_ms"] as? JsonPrimitive)?.longOrNull ?: Long.MAX_VALUE) >= now
    val to = sender.address ?: return
    if (!on || !r.vacationAnswered.add(to)) return
    val text = v.s("text").orEmpty()
    val reply = MailMsg("e_" + UUID.randomUUID().toString().take(12), msg.convId,
        buildJsonObject { put("name", users[r.userId]?.s("display_name").orEmpty()); put("email", r.address) },
        JsonArray(listOf(buildJsonObject { put("email", to) })), JsonArray(emptyList()), JsonArray(emptyList()),
        v.s("subject").orEmpty().ifBlank { "Re: " + msg.subject }, "<p>" + text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\n", "<br>") + "</p>",
        text, now, JsonArray(emptyList()), msg.emailId)
    w.messages[reply.emailId] = reply
    r.convs[msg.convId]?.emailIds?.add(reply.emailId)
    sender.convs.getOrPut(msg.convId) { MailConv(msg.convId) }.let { it.emailIds += reply.emailId; it.unread += reply.emailId; it.folder = "inbox" }
}
