/*
 * Wraps the mail REST endpoints in suspend functions that return parsed models or throw MailError.
 * Most service methods first check usingMock and hand off to MailMock. Otherwise they build a path
 * and JSON body and send it through call, postBytes or getBytes. A 2xx body is then parsed with
 * MailParse, a known status is mapped to a fallback value, or the error is thrown through fail.
 * The serverMissing flag is shared state: shouldFallback sets it on an unexplained 404, after
 * which usingMock stays true until resetForSignOut clears it.
 */
package com.telriRen.gov.np.mail

import com.telriRen.gov.np.core.Api
import java.io.IOException
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * HTTP layer for DigiNepal Mail.
 *
 *  - Reuses the bearer session + pinned client from [Api].
 *  - 401 routes through [Api.onUnauthorized].
 *  - If a mail endpoint 404s (other than `not_found` / `not_activated`) we fall
 *    back to the [MailMock] seam for the rest of the session.
 */
object MailApi {
    /**
     * Volatile because it is written by requests running on the IO dispatcher and read by callers
     * on other threads. Only shouldFallback sets it and only resetForSignOut clears it.
     */
    @Volatile var serverMissing = false // latches true after a 404
        private set
    val forceMock: Boolean get() = false
    /**
     * Since forceMock is false, this follows serverMissing. While it is true, the methods that
     * check it answer from MailMock without touching the network.
     */
    val usingMock get() = forceMock || serverMissing

    /** English text for an error. Used when the server returns no `message`. */
    fun errorText(code: Int, error: String?): String = when (error) {
        "not_activated" -> "You don't have a DigiNepal mailbox yet."
        "rate_limited" -> "Too many requests. Try again in a little while."
        "already_sent" -> "Too late to undo. The message was already sent."
        "address_taken" -> "That address is already taken."
        "address_in_grace_period" -> "That address is reserved for a while. Try again later."
        "not_eligible" -> "This account can't get a mail address."
        "disabled" -> "Mail isn't available right now."
        "unavailable" -> "Mail isn't available right now."
        "upstream" -> "The mail server is not responding. Try again shortly."
        "blocked_attachment_type" -> "That kind of file can't be sent for safety reasons."
        "too_large" -> "That's too large. Attachments can be up to 25 MB."
        "confirmation_required" -> "Type your address exactly to confirm."
        "send_limit" -> "You've reached today's sending limit."
        else -> when (code) {
            // Code 0 is the status that call, postBytes and getBytesBlocking return on an
            // IOException, so it reads as offline.
            0 -> "You're offline. Check your connection and try again."
            401 -> "Your session expired. Sign in again."
            403 -> "You don't have access to that."
            404 -> "Not found."
            413 -> "That's too large."
            429 -> "Too many requests. Try again in a little while."
            502, 503 -> "Mail isn't available right now."
            else -> "Request failed ($code)."
        }
    }

    fun resetForSignOut() {
        serverMissing = false
    }

    // ── Endpoints ────────────────────────────────────────────────────────────
    private object Paths {
        const val ME = "/v1/mail/me"
        const val ACTIVATE = "/v1/mail/activate"
        const val DEACTIVATE = "/v1/mail/deactivate"
        const val MAILBOXES = "/v1/mail/mailboxes"
        const val THREADS = "/v1/mail/threads"
        const val DRAFTS = "/v1/mail/drafts"
        const val SEND = "/v1/mail/send"
        const val OUTBOX = "/v1/mail/outbox"
        const val CONTACTS = "/v1/mail/contacts"
        const val SIGNATURES = "/v1/mail/signatures"
        const val VACATION = "/v1/mail/vacation"
        const val UPLOADS = "/v1/mail/uploads"
        const val ACTIONS = "/v1/mail/actions"
        const val SENDER_IMAGES = "/v1/mail/senders/images"
        const val PREFERENCES = "/v1/mail/preferences"
    }

    /**
     * Carries the HTTP status and the server's error key so callers can branch on them. The
     * message is either the server's own text or errorText.
     */
    class MailError(val code: Int, val error: String?, msg: String) : Exception(msg) {
        val notActivated get() = error == "not_activated"
    }

    /** Search filters. Build with [toQuery] to render the server `q` grammar. */
    data class Filters(
        val q: String = "",
        val from: String = "",
        val unread: Boolean = false,
        val flagged: Boolean = false,
        val hasAttachment: Boolean = false,
        val afterMs: Long? = null,
        val beforeMs: Long? = null,
    ) {
        /**
         * True when no filter is set. Blank text counts as unset, matching toQuery, which drops
         * blank terms.
         */
        val isEmpty get() = q.isBlank() && from.isBlank() && !unread && !flagged &&
                !hasAttachment && afterMs == null && beforeMs == null

        /** Free text first, then `from:`, `has:`, `is:`, `after:` and `before:` terms, space-separated. */
        fun toQuery(): String {
            // Dates are formatted in the JVM default time zone, so a millisecond bound becomes
            // that zone's calendar day.
            val df = SimpleDateFormat("yyyy-MM-dd", Locale.US)
            // A value containing whitespace has any inner quotes removed and is then wrapped in
            // double quotes, so from = tax office becomes from:"tax office". A single word is left
            // bare.
            fun String.quote() = if (any { it.isWhitespace() }) "\"" + replace("\"", "") + "\"" else this
            // Null entries are dropped. With q = " hello ", unread = true and nothing else set,
            // the result is "hello is:unread". All-default filters give an empty string.
            return listOfNotNull(
                q.trim().takeIf { it.isNotBlank() },
                from.trim().takeIf { it.isNotBlank() }?.let { "from:" + it.quote() },
                "has:attachment".takeIf { hasAttachment },
                "is:unread".takeIf { unread },
                "is:flagged".takeIf { flagged },
                afterMs?.let { "after:" + df.format(Date(it)) },
                beforeMs?.let { "before:" + df.format(Date(it)) },
            ).joinToString(" ")
        }
    }

    // ── Core HTTP ────────────────────────────────────────────────────────────
    class Resp(val code: Int, val body: String, val retryAfter: String? = null) {
        val ok get() = code in 200..299
        /**
         * Parses body afresh on each call; the error and message getters below each parse it
         * again.
         */
        fun json() = MailParse.obj(body)
        val error get() = MailParse.str(json(), "error")
        /**
         * Prefers the server's own message, falling back to local English text chosen by error
         * key, then by code.
         */
        val message: String get() = MailParse.str(json(), "message") ?: errorText(code, error)
    }

    /**
     * The blocking OkHttp execute is moved to the IO dispatcher. Every outcome is returned as a
     * Resp rather than thrown: no token gives a local 401, and an IOException gives code 0.
     */
    suspend fun call(method: String, path: String, json: JSONObject? = null): Resp =
        withContext(Dispatchers.IO) {
            // With no session token nothing is sent and Api.onUnauthorized is not called. Callers
            // see the same 401 as for an expired session.
            val token = Api.sessionToken ?: return@withContext Resp(401, "")
            // A null json means no request body, as used by GET and DELETE.
            val body = json?.toString()?.toRequestBody("application/json; charset=utf-8".toMediaType())
            val req = Request.Builder().url(Api.baseUrl() + path)
                .header("Authorization", "Bearer $token")
                .method(method, body)
                .build()
            try {
                // use closes the response, so the connection is released even when reading the
                // body throws.
                Api.pinnedClient().newCall(req).execute().use { resp ->
                    if (resp.code == 401) Api.onUnauthorized()
                    // The body is read fully as a string. Retry-After is kept as the raw header
                    // value.
                    Resp(resp.code, resp.body?.string().orEmpty(), resp.header("Retry-After"))
                }
            } catch (e: IOException) {
                Resp(0, "")
            }
        }

    /**
     * Same contract as call, but the body is the raw bytes with the given MIME type. A mime string
     * that cannot be parsed gives a null media type instead of an exception.
     */
    private suspend fun postBytes(path: String, bytes: ByteArray, mime: String): Resp =
        withContext(Dispatchers.IO) {
            val token = Api.sessionToken ?: return@withContext Resp(401, "")
            val req = Request.Builder().url(Api.baseUrl() + path)
                .header("Authorization", "Bearer $token")
                .post(bytes.toRequestBody(mime.toMediaTypeOrNull()))
                .build()
            try {
                Api.pinnedClient().newCall(req).execute().use { resp ->
                    if (resp.code == 401) Api.onUnauthorized()
                    Resp(resp.code, resp.body?.string().orEmpty(), resp.header("Retry-After"))
                }
            } catch (e: IOException) {
                Resp(0, "")
            }
        }

    /**
     * Fetches a binary, size-capped, through the pinned client. Used by
     * preview/download. Anything larger than [maxBytes] comes back as 413.
     */
    suspend fun getBytes(path: String, maxBytes: Long): Pair<Int, ByteArray?> =
        withContext(Dispatchers.IO) { getBytesBlocking(path, maxBytes) }

    /**
     * Synchronous size-capped GET. Same auth/size-cap contract as [getBytes];
     * it MUST be called from a background thread. Only `/v1/mail/` paths are fetched.
     */
    fun getBytesBlocking(path: String, maxBytes: Long): Pair<Int, ByteArray?> {
        // Checked before the path rule, so a caller without a session gets 401 even for a bad
        // path.
        val token = Api.sessionToken ?: return 401 to null
        // Any path outside the mail API is answered with 400 and no request is made, so the bearer
        // header goes only to mail paths.
        if (!path.startsWith("/v1/mail/")) return 400 to null
        val req = Request.Builder().url(Api.baseUrl() + path)
            .header("Authorization", "Bearer $token")
            .header("Cache-Control", "no-store")
            .get()
            .build()
        return try {
            // A derived client keeps the pinned configuration but allows reads of up to five
            // minutes for large files.
            Api.pinnedClient().newBuilder().readTimeout(5L, TimeUnit.MINUTES).build()
                .newCall(req).execute().use { resp ->
                    if (resp.code == 401) Api.onUnauthorized()
                    if (!resp.isSuccessful) return@use resp.code to null
                    val body = resp.body ?: return@use resp.code to null
                    // contentLength is -1 when the server declares no length, so this early check
                    // only catches declared oversize bodies.
                    if (body.contentLength() > maxBytes) return@use 413 to null
                    val bytes = body.bytes()
                    // Covers undeclared lengths. With maxBytes = 1000, a 1200-byte body sent
                    // without a length passes the header check, is read in full, and is then
                    // turned into 413 here.
                    if (bytes.size > maxBytes) 413 to null else resp.code to bytes
                }
        } catch (e: IOException) {
            0 to null
        }
    }

    /**
     * Only a 404 without not_found or not_activated counts as a missing endpoint, since those two
     * keys come from a live server. Setting serverMissing here makes every later usingMock check
     * route to the mock.
     */
    private fun shouldFallback(r: Resp): Boolean {
        if (r.code == 404 && r.error !in setOf("not_found", "not_activated")) {
            serverMissing = true; return true
        }
        return false
    }

    /**
     * Returns Nothing, so callers can end a non-Unit function with it.
     */
    private fun fail(r: Resp): Nothing = throw MailError(r.code, r.error, r.message)
    /**
     * URLEncoder uses form encoding, which turns spaces into +, while literal plus signs are
     * already %2B. Replacing + therefore only rewrites spaces: "a b+c" becomes "a%20b%2Bc".
     */
    private fun enc(s: String) = URLEncoder.encode(s, "UTF-8").replace("+", "%20")

    // ── Service ──────────────────────────────────────────────────────────────

    /** GET /v1/mail/me. Never throws just because the mailbox isn't activated. */
    suspend fun me(): MailAccount {
        if (usingMock) return MailMock.me()
        val r = call("GET", Paths.ME)
        if (r.ok) return MailParse.account(r.json())
        // An inactive mailbox arrives as a 404 carrying account data. It is returned with
        // activated forced to false instead of thrown.
        if (r.code == 404 && r.error == "not_activated") {
            return MailParse.account(r.json()).copy(activated = false)
        }
        if (shouldFallback(r)) return MailMock.me()
        fail(r)
    }

    /** POST /v1/mail/activate with an empty body. */
    suspend fun activate(): MailAccount {
        if (usingMock) return MailMock.activate()
        val r = call("POST", Paths.ACTIVATE, JSONObject())
        // On success, activated is forced true even if the parsed body says otherwise.
        if (r.ok) return MailParse.account(r.json())
            .let { if (!it.activated) it.copy(activated = true) else it }
        // A 409 already_active is not treated as an error; the current account is fetched with me
        // instead.
        if (r.code == 409 && r.error == "already_active") return me()
        if (shouldFallback(r)) return MailMock.activate()
        fail(r)
    }

    suspend fun deactivate(confirmAddress: String) {
        if (usingMock) { MailMock.deactivate(); return }
        // Unlike me and activate, this method has no shouldFallback step, so a 404 here is thrown.
        val r = call("POST", Paths.DEACTIVATE, JSONObject().put("confirm", confirmAddress))
        if (!r.ok) fail(r)
    }

    suspend fun preferences(): MailServerPrefs {
        if (usingMock) return MailMock.prefs
        val r = call("GET", Paths.PREFERENCES)
        if (r.ok) return MailParse.prefs(r.json())
        // Any failure, offline included, returns the preferences last stored in MailMock instead
        // of throwing.
        return MailMock.prefs
    }

    suspend fun putPreferences(p: MailServerPrefs) {
        // The local copy is updated before the request and the PUT result is ignored, so
        // preferences() can fall back to these values.
        MailMock.prefs = p
        if (usingMock) return
        call("PUT", Paths.PREFERENCES, JSONObject()
            .put("push_previews", p.pushPreviews)
            .put("remote_images", p.remoteImages))
    }

    /** The list of mailboxes; entries without an id are dropped. */
    suspend fun mailboxes(): List<Mailbox> {
        if (usingMock) return MailMock.mailboxes()
        val r = call("GET", Paths.MAILBOXES)
        // Array entries that are not objects are skipped, and mailboxes parsed with an empty id
        // are dropped.
        if (r.ok) return MailParse.array(r.body, "mailboxes").let { a ->
            (0 until a.length()).mapNotNull { a.optJSONObject(it) }
        }.map { MailParse.mailbox(it) }.filter { it.id.isNotEmpty() }
        if (shouldFallback(r)) return MailMock.mailboxes()
        fail(r)
    }

    /** Create a user label. Returns the new mailbox id. */
    suspend fun createLabel(name: String): String {
        if (usingMock) return MailMock.createLabel(name)
        // parent_id is sent as an explicit JSON null rather than left out. A 2xx without an id
        // yields an empty string.
        val r = call("POST", Paths.MAILBOXES, JSONObject().put("name", name).put("parent_id", JSONObject.NULL))
        if (r.ok) return MailParse.str(r.json(), "id").orEmpty()
        fail(r)
    }

    /** Threads for a mailbox (or a search hit list). */
    suspend fun threads(mailbox: Mailbox, cursor: String?, limit: Int = 30): ThreadPage {
        // A mailbox with a query is served by search, and its role and id are never used.
        mailbox.query?.let { return search(Filters(q = it), cursor, limit) }
        // Outbox entries are listed by outbox(), so this returns an empty page with no cursor.
        if (mailbox.role == "outbox") return ThreadPage(emptyList(), null)

        // A mailbox without a role is addressed by its id.
        val role = mailbox.role ?: mailbox.id
        if (usingMock) return MailMock.threads(role, cursor, limit, null)

        // Role and cursor are encoded with enc; a null cursor asks for the first page.
        val path = Paths.THREADS + "?mailbox=" + enc(role) + "&limit=" + limit +
                (cursor?.let { "&cursor=" + enc(it) } ?: "")
        val r = call("GET", path)
        if (r.ok) return MailParse.page(r.body)
        // A snoozed mailbox the server rejects with 400/404 reads as empty.
        if (mailbox.role == "snoozed" && r.code in setOf(400, 404) && r.error != "not_activated") {
            return ThreadPage(emptyList(), null)
        }
        // The mock receives the role string, or the id when there is no role, just like the server
        // did.
        if (shouldFallback(r)) return MailMock.threads(role, cursor, limit, null)
        fail(r)
    }

    suspend fun search(f: Filters, cursor: String?, limit: Int = 30): ThreadPage {
        if (usingMock) return MailMock.threads(null, cursor, limit, f)
        // The filters are rendered with toQuery and sent as q; empty filters give q= with no text.
        val path = Paths.THREADS + "?q=" + enc(f.toQuery()) + "&limit=" + limit +
                (cursor?.let { "&cursor=" + enc(it) } ?: "")
        val r = call("GET", path)
        if (r.ok) return MailParse.page(r.body)
        if (shouldFallback(r)) return MailMock.threads(null, cursor, limit, f)
        fail(r)
    }

    /** A full thread. [images] and [markRead] are passed as query flags. */
    suspend fun thread(id: String, images: Boolean, markRead: Boolean = true): MailThreadDetail {
        if (usingMock) {
            return MailMock.thread(id, markRead)
                ?: throw MailError(404, "not_found", "This conversation is no longer available.")
        }
        val params = mutableListOf<String>()
        if (images) params += "images=1"
        if (markRead) params += "mark_read=1"
        val q = params.joinToString("&")
        // With both flags set the path ends in ?images=1&mark_read=1; with neither, there is no
        // query string.
        val path = Paths.THREADS + "/" + enc(id) + if (q.isEmpty()) "" else "?$q"
        val r = call("GET", path)
        if (r.ok) {
            val d = MailParse.detail(r.body)
            // If the body has no id, the requested one is filled in so the detail can be matched
            // to its thread.
            return if (d.id.isEmpty()) d.copy(id = id) else d
        }
        // not_found gets a local message. Any other 404 goes through fail and never to the mock.
        if (r.code == 404 && r.error == "not_found") {
            throw MailError(404, "not_found", "This conversation is no longer available.")
        }
        fail(r)
    }

    /** The shared bulk primitive for threads and/or single messages. */
    suspend fun action(
        threadIds: List<String>,
        actionName: String,
        mailboxId: String? = null,
        emailIds: List<String> = emptyList(),
    ) {
        // Returns without a request when there is nothing to act on, even in mock mode.
        if (threadIds.isEmpty() && emailIds.isEmpty()) return
        if (usingMock) { MailMock.action(threadIds, actionName, mailboxId); return }
        // thread_ids go in batches of 200; email_ids are attached once, to the
        // first call only.
        val chunks = threadIds.chunked(200).ifEmpty { listOf(emptyList()) }
        // Chunks are sent one after another, and a failure throws at once, so earlier chunks stay
        // applied and later ones are never sent. 450 thread ids with 3 email ids make calls of
        // 200, 200 and 50 threads, with the 3 email ids only on the first. No thread ids with some
        // email ids makes one call with an empty thread list.
        chunks.forEachIndexed { i, chunk ->
            val body = JSONObject()
                .put("thread_ids", JSONArray(chunk))
                .put("email_ids", JSONArray(if (i == 0) emailIds else emptyList<String>()))
                .put("action", actionName)
                .put("mailbox_id", mailboxId ?: JSONObject.NULL)
            val r = call("POST", Paths.ACTIONS, body)
            if (!r.ok) fail(r)
        }
    }

    suspend fun snooze(threadId: String, untilMs: Long) {
        if (usingMock) { MailMock.snooze(threadId, untilMs); return }
        // untilMs is sent unchanged as until_ms. unsnooze deletes the same sub-resource.
        val r = call("POST", Paths.THREADS + "/" + enc(threadId) + "/snooze",
            JSONObject().put("until_ms", untilMs))
        if (!r.ok) fail(r)
    }

    suspend fun unsnooze(threadId: String) {
        if (usingMock) { MailMock.snooze(threadId, null); return }
        val r = call("DELETE", Paths.THREADS + "/" + enc(threadId) + "/snooze")
        if (!r.ok) fail(r)
    }

    /** Allow (or revoke) remote images for a known sender. */
    suspend fun allowSenderImages(sender: String, allow: Boolean) {
        if (usingMock) return
        // The response is ignored and nothing is stored locally; in mock mode the method does
        // nothing.
        call("POST", Paths.SENDER_IMAGES, JSONObject().put("sender", sender).put("allow", allow))
    }

    /** Upload one attachment. */
    suspend fun upload(bytes: ByteArray, mime: String, name: String): MailAttachment {
        if (usingMock) return MailMock.upload(bytes, mime, name)
        // The file name goes in the query string and the bytes form the raw body, typed by mime.
        val r = postBytes(Paths.UPLOADS + "?name=" + enc(name), bytes, mime)
        if (!r.ok) fail(r)
        val j = r.json()
        val parsed = MailParse.attachment(j)
        // MailParse's default "attachment" name and octet-stream type mean the
        // server gave none, so keep our own filename + mime instead.
        val serverName = parsed.name.takeIf { it != "attachment" } ?: name
        val serverMime = parsed.type.takeIf { it != "application/octet-stream" } ?: mime
        // The size falls back to the local byte count when the server reports zero or less, and
        // isUpload is set to true.
        return parsed.copy(name = serverName, type = serverMime, isUpload = true,
            size = if (parsed.size > 0) parsed.size else bytes.size.toLong())
    }

    /** Download [a] (length-capped). Null url → reconstruct from ids. */
    suspend fun download(a: MailAttachment, emailId: String?, maxBytes: Long = 60L * 1024 * 1024): ByteArray {
        if (usingMock) return MailMock.download(a.id) ?: throw MailError(404, "not_found", "Attachment not found.")
        // An absolute url under Api.baseUrl is cut down to its path. An absolute url elsewhere
        // stays absolute, and getBytesBlocking rejects it with 400. Without a url, the path is
        // built from emailId and the attachment id, and a missing emailId throws 404.
        val path = a.url?.let { if (it.startsWith("http")) it.removePrefix(Api.baseUrl()) else it }
            ?: ("/v1/mail/messages/" + enc(emailId ?: throw MailError(404, "not_found", "Attachment not found.")) +
                "/attachments/" + enc(a.id))
        // The default cap is 60 MiB, 62,914,560 bytes; a larger file comes back as 413.
        val (code, bytes) = getBytes(path, maxBytes)
        // getBytes returns no body text, so the error text always comes from errorText by code.
        // For example, 413 gives the generic too-large message.
        return bytes ?: run { throw MailError(code, null, errorText(code, null)) }
    }

    suspend fun saveDraft(id: String?, d: MailDraft): String {
        if (usingMock) return MailMock.saveDraft(id, d)
        // An existing id is updated with PUT; a null id creates a draft with POST.
        val r = if (id != null) call("PUT", Paths.DRAFTS + "/" + enc(id), d.toJson())
        else call("POST", Paths.DRAFTS, d.toJson())
        // The id is read from draft_id, else id. If neither is present, the id passed in is
        // returned, or an empty string for a new draft.
        if (r.ok) return MailParse.str(r.json(), "draft_id", "id") ?: id ?: ""
        // The retry passes a null id, so this recursion happens at most once.
        if (id != null && r.code == 404) return saveDraft(null, d)   // unknown draft id: create a new one
        fail(r)
    }

    suspend fun deleteDraft(id: String) {
        if (usingMock) { MailMock.deleteDraft(id); return }
        call("DELETE", Paths.DRAFTS + "/" + enc(id))
    }

    /**
     * Send (or schedule). Returns the parsed [SendResult]; throws [MailError]
     * when the server does not accept the message.
     */
    suspend fun send(d: MailDraft, draftId: String?, sendAtMs: Long?, undoSeconds: Int = 10): SendResult {
        if (usingMock) return MailMock.send(d, draftId, sendAtMs, undoSeconds)
        // No client id is sent here; callers that need one use sendRaw directly.
        val r = sendRaw(d, draftId, sendAtMs, undoSeconds, clientId = null)
        if (!r.ok) fail(r)
        return MailParse.sendResult(r.json())
    }

    /**
     * Raw send: returns the [Resp] instead of throwing, so the caller can tell
     * a 202 from every failure. [clientId], when given, goes in the body as
     * `client_id`.
     */
    suspend fun sendRaw(
        d: MailDraft, draftId: String?, sendAtMs: Long?, undoSeconds: Int, clientId: String?,
    ): Resp {
        if (usingMock) {
            // In mock mode the mock result is wrapped in a 202 body shaped like a server reply,
            // and a MailError becomes a Resp carrying its code and error key. Callers can then
            // read both modes the same way.
            return try {
                val s = MailMock.send(d, draftId, sendAtMs, undoSeconds)
                Resp(202, JSONObject()
                    .put("outbox_id", s.outboxId).put("status", s.status)
                    .put("release_ms", s.releaseMs).put("email_id", s.emailId ?: JSONObject.NULL)
                    .toString())
            } catch (e: MailError) {
                Resp(e.code, JSONObject().put("error", e.error ?: "").toString())
            }
        }
        val body = d.toJson()
            .put("undo_window_s", undoSeconds)
            .put("send_at", sendAtMs ?: JSONObject.NULL)
            .put("draft_id", draftId ?: JSONObject.NULL)
        // client_id is left out when null rather than sent as JSON null, unlike send_at and
        // draft_id.
        if (clientId != null) body.put("client_id", clientId)
        return call("POST", Paths.SEND, body)
    }

    /** Cancel a pending send. Throws [MailError] when the server refuses. */
    suspend fun cancelSend(outboxId: String): CancelResult {
        if (usingMock) return CancelResult(MailMock.cancelSend(outboxId), emptyList())
        val r = call("DELETE", Paths.OUTBOX + "/" + enc(outboxId))
        if (!r.ok) fail(r)
        // Returns the reply's draft_id and bcc addresses. In mock mode the bcc list is always
        // empty.
        return r.json().let { CancelResult(MailParse.str(it, "draft_id"), MailParse.addrs(it.opt("bcc"))) }
    }

    /** Pending sends in the account outbox. */
    suspend fun outbox(): List<ServerOutboxItem> {
        if (usingMock) return emptyList()
        val r = call("GET", Paths.OUTBOX)
        // Any failure yields an empty list rather than an error. Items without an outbox id are
        // dropped.
        if (!r.ok) return emptyList()
        return MailParse.array(r.body, "items").let { a ->
            (0 until a.length()).mapNotNull { a.optJSONObject(it) }
        }.map { MailParse.outboxItem(it) }.filter { it.outboxId.isNotEmpty() }
    }

    /** Autocomplete. */
    suspend fun contacts(q: String): List<MailContact> {
        // Blank queries make no request. The query is trimmed and the server is asked for at most
        // 10 results.
        if (q.isBlank()) return emptyList()
        if (usingMock) return MailMock.suggest(q)
        val r = call("GET", Paths.CONTACTS + "?q=" + enc(q.trim()) + "&limit=10")
        if (!r.ok) return emptyList()
        return MailParse.array(r.body, "contacts").let { a ->
            (0 until a.length()).mapNotNull { a.optJSONObject(it) }
        }.mapNotNull { MailParse.contact(it) }
    }

    suspend fun signatures(): List<MailSignature> {
        if (usingMock) return MailMock.signatures
        val r = call("GET", Paths.SIGNATURES)
        if (r.ok) return MailParse.signatures(r.body)
        // A 404 or offline result returns the locally cached list, and other failures throw. A 404
        // here does not set serverMissing.
        if (r.code == 404 || r.code == 0) return MailMock.signatures
        fail(r)
    }

    suspend fun putSignatures(list: List<MailSignature>) {
        // The cache is replaced before the PUT, so it holds the new list even when the request
        // fails and throws.
        MailMock.signatures = list
        if (usingMock) return
        val r = call("PUT", Paths.SIGNATURES, JSONObject().put("signatures", JSONArray(list.map { it.toJson() })))
        if (!r.ok) fail(r)
    }

    suspend fun vacation(): MailVacation {
        if (usingMock) return MailMock.vacation
        val r = call("GET", Paths.VACATION)
        if (r.ok) return MailParse.vacation(r.json())
        // Same fallback as signatures: 404 or offline returns the cached value.
        if (r.code == 404 || r.code == 0) return MailMock.vacation
        fail(r)
    }

    suspend fun putVacation(v: MailVacation) {
        // Cached first, as with signatures. html is always sent as JSON null, as are unset from
        // and to times.
        MailMock.vacation = v
        if (usingMock) return
        val r = call("PUT", Paths.VACATION, JSONObject().put("enabled", v.enabled)
            .put("subject", v.subject).put("text", v.text).put("html", JSONObject.NULL)
            .put("from_ms", v.fromMs ?: JSONObject.NULL).put("to_ms", v.toMs ?: JSONObject.NULL))
        if (!r.ok) fail(r)
    }
}
