/*
 * Wraps the workspace REST endpoints for docs, finance entries and budgets, tasks and the bot, and
 * turns each reply into typed models or a thrown error. Every request goes through `call`, which
 * builds the URL and auth header and runs the request on the IO dispatcher. Most helpers go
 * through `obj`, which sends 2xx bodies on as JSON and hands anything else to `fail` to throw a
 * [WsError]. `updateDoc` and `tasks` call `call` directly so they can handle a 412 reply or a
 * bare-array body before the normal checks apply.
 */
package com.telriRen.gov.np.workspace

import com.telriRen.gov.np.core.Api
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * Client for the workspace doc, finance, task and bot endpoints. The base URL,
 * pinned client, Bearer token and the 401 sign-out hook come from [Api].
 *
 * Non-2xx replies are THROWN as [WsError] so callers can tell the server's error
 * codes apart. A stale optimistic doc write throws [VersionConflict] (HTTP 412)
 * carrying the current row.
 */
object WorkspaceApi {
    /**
     * Every request body, including the `{}` placeholder, is sent with this JSON content type.
     */
    private val JSON_MT = "application/json; charset=utf-8".toMediaType()

    /** Raw HTTP result; typed helpers decide what a success body means. */
    private class Raw(val code: Int, val body: String)

    // ── Core call ──────────────────────────────────────────────────────────────
    private suspend fun call(
        method: String, path: String, query: Map<String, String?> = emptyMap(),
        body: Any? = null,
    ): Raw = withContext(Dispatchers.IO) {
        // Query entries whose value is null or empty are left out, so `entries(kind = null, ...)`
        // sends no `kind` parameter at all.
        val url = "${Api.baseUrl()}$path".toHttpUrl().newBuilder().apply {
            for ((k, v) in query) if (!v.isNullOrEmpty()) addQueryParameter(k, v)
        }.build().toString()

        val rb = Request.Builder().url(url).header("Accept", "application/json")
        // The Bearer header is added only when a non-empty session token exists; otherwise the
        // request goes out without auth.
        Api.sessionToken?.takeIf { it.isNotEmpty() }?.let { rb.header("Authorization", "Bearer $it") }
        val payload = body?.toString()?.toRequestBody(JSON_MT)
        // GET never carries a body. POST and PUT always need one in OkHttp, so a missing payload
        // becomes the literal `{}`.
        when (method) {
            "GET"    -> rb.get()
            "DELETE" -> if (payload != null) rb.delete(payload) else rb.delete()
            else     -> rb.method(method, payload ?: "{}".toRequestBody(JSON_MT))
        }
        // `execute` blocks, which is why the whole call runs under `Dispatchers.IO`; `use` closes
        // the response after the body is read.
        Api.pinnedClient().newCall(rb.build()).execute().use { resp ->
            val text = resp.body?.string().orEmpty()
            // A 401 fires the sign-out hook but still returns the Raw result, so the typed helper
            // goes on to throw through `fail`.
            if (resp.code == 401) Api.onUnauthorized()
            Raw(resp.code, text)
        }
    }

    /** Maps a non-2xx response to a [WsError] carrying the server's error code
     *  ("" when none) and a user-facing message. */
    private fun fail(r: Raw): Nothing {
        // A body that is not a JSON object gives a null `j`, so the code becomes "" and the
        // message comes from the fallbacks below.
        val j = runCatching { JSONObject(r.body) }.getOrNull()
        val code = j?.optString("error")
        // The message is chosen in order: the JSON `message` field, then a raw body under 300
        // chars that is not JSON and does not start with `<`, then the status text. For example, a
        // 500 with an HTML page yields "Something went wrong (HTTP 500). Try again."
        val msg = j?.optString("message")?.takeIf { it.isNotBlank() }
            ?: r.body.takeIf { it.isNotBlank() && r.body.length < 300 && !r.body.trimStart().startsWith("<") && j == null }
            ?: when (r.code) {
                401 -> "Please sign in again."; 403 -> "You don't have access to that."
                404 -> "Not found. It may have been deleted."
                429 -> "Too many requests. Wait a moment and try again."
                413 -> "That is too large to save."
                else -> "Something went wrong (HTTP ${r.code}). Try again."
            }
        throw WsError(r.code, code.orEmpty(), msg)
    }

    /**
     * A blank 2xx body, such as an empty reply to a delete, becomes an empty JSONObject instead of
     * a parse error.
     */
    internal suspend fun obj(method: String, path: String,
                             query: Map<String, String?> = emptyMap(), body: Any? = null): JSONObject {
        val r = call(method, path, query, body)
        if (r.code !in 200..299) fail(r)
        return if (r.body.isBlank()) JSONObject() else JSONObject(r.body)
    }

    // ── Docs ───────────────────────────────────────────────────────────────────
    suspend fun listDocs(): DocList {
        val j = obj("GET", "/v1/workspace/docs")
        fun arr(k: String): List<WsDoc> {
            // A missing `docs` or `shared` key gives an empty list, and array items that are not
            // objects are skipped.
            val a = j.optJSONArray(k) ?: return emptyList()
            return (0 until a.length()).mapNotNull { i -> a.optJSONObject(i)?.let { WsDoc.from(it) } }
        }
        return DocList(arr("docs"), arr("shared"))
    }

    suspend fun createDoc(w: DocWrite): WsDoc {
        val body = JSONObject().put("title", w.title).put("icon", w.icon)
            .put("blocks", Block.listToJson(w.blocks)).put("addons_enabled", JSONArray(w.addonsEnabled))
        return WsDoc.from(obj("POST", "/v1/workspace/docs", body = body))
    }

    suspend fun getDoc(id: String): WsDoc =
        WsDoc.from(obj("GET", "/v1/workspace/docs/${enc(id)}"))

    /** Optimistic save. Returns the row the server holds after the write; throws
     *  [VersionConflict] on a 412 with the server's current row (inline or fetched). */
    suspend fun updateDoc(
        id: String,
        title: String,
        blocks: List<Block>,
        addons: List<String>,
        version: Long,
    ): WsDoc {
        val body = JSONObject().put("title", title).put("blocks", Block.listToJson(blocks))
            .put("addons_enabled", JSONArray(addons)).put("version", version)
        // This calls `call` directly rather than `obj` so the 412 is caught before `fail` turns it
        // into a generic WsError.
        val r = call("PUT", "/v1/workspace/docs/${enc(id)}", body = body)
        if (r.code == 412) {
            val inline = runCatching { JSONObject(r.body).optJSONObject("doc") }.getOrNull()
            // When the 412 body carries no `doc` object, the current row is fetched with `getDoc`,
            // and that fetch can itself throw a WsError.
            throw VersionConflict(inline?.let { WsDoc.from(it) } ?: getDoc(id))
        }
        if (r.code !in 200..299) fail(r)
        // Unlike `obj`, this parses the body directly, with no blank-body fallback.
        return WsDoc.from(JSONObject(r.body))
    }

    suspend fun deleteDoc(id: String) { obj("DELETE", "/v1/workspace/docs/${enc(id)}") }

    // ── Finance ────────────────────────────────────────────────────────────────
    /** Entries matching the filters, cursor-paged until there is no next cursor
     *  or 2000 rows are collected. */
    suspend fun entries(
        kind: String?, from: String?, to: String?,
        category: String?, docId: String?,
    ): List<Entry> {
        val out = ArrayList<Entry>()
        var cursor: String? = null
        // Each page asks for 200 rows. The size check runs after a page is added, so ten full
        // pages stop the loop at exactly 2000.
        do {
            val j = obj("GET", "/v1/finance/entries", mapOf(
                "kind" to kind, "from" to from, "to" to to, "category" to category,
                "doc_id" to docId, "cursor" to cursor, "limit" to "200",
            ))
            val a = j.optJSONArray("entries") ?: JSONArray()
            for (i in 0 until a.length()) a.optJSONObject(i)?.let { out.add(Entry.from(it)) }
            // A JSON null, a missing key or an empty string for `next_cursor` all end the paging.
            cursor = if (j.isNull("next_cursor")) null else j.optString("next_cursor").ifEmpty { null }
        } while (cursor != null && out.size < 2000)
        return out
    }

    /** A manual entry. */
    suspend fun createEntry(
        kind: String, amountPaisa: Long, category: String,
        note: String?, occurredOn: String, docId: String?,
    ): Entry {
        val body = JSONObject().put("kind", kind).put("amount_paisa", amountPaisa)
            .put("category", category).put("occurred_on", occurredOn).put("source", "manual")
        // A blank note and an empty doc id are left out of the body instead of being sent as empty
        // values.
        if (!note.isNullOrBlank()) body.put("note", note)
        if (!docId.isNullOrEmpty()) body.put("doc_id", docId)
        return Entry.from(obj("POST", "/v1/finance/entries", body = body))
    }

    suspend fun updateEntry(id: String, amountPaisa: Long, category: String,
                            occurredOn: String, note: String?): Entry {
        // org.json's `put` with a null value removes the key, so a null note leaves `note` out of
        // the body.
        val body = JSONObject().put("amount_paisa", amountPaisa).put("category", category)
            .put("occurred_on", occurredOn).put("note", note)
        return Entry.from(obj("PUT", "/v1/finance/entries/${enc(id)}", body = body))
    }

    suspend fun deleteEntry(id: String) { obj("DELETE", "/v1/finance/entries/${enc(id)}") }

    suspend fun summary(month: String): FinanceSummary =
        FinanceSummary.from(obj("GET", "/v1/finance/summary", mapOf("month" to month)))

    suspend fun saveBudget(category: String, limitPaisa: Long, month: String?) {
        val row = JSONObject().put("category", category).put("limit_paisa", limitPaisa)
            .put("month", month ?: JSONObject.NULL)
        obj("PUT", "/v1/finance/budgets", body = JSONObject().put("budgets", JSONArray().put(row)))
    }

    /** Removes the limit for [category] (recurring and one-off). */
    suspend fun removeBudget(category: String) { obj("DELETE", "/v1/finance/budgets/${enc(category)}") }

    // ── Tasks ──────────────────────────────────────────────────────────────────
    /** Tasks for `user_id` = [me]. Accepts either a bare array or an object
     *  holding a `tasks` array. */
    suspend fun tasks(me: String): List<WsTask> {
        // This goes through `call` rather than `obj` because the reply may be a bare JSON array,
        // which `obj` cannot parse.
        val r = call("GET", "/v1/tasks", mapOf("user_id" to me))
        if (r.code !in 200..299) fail(r)
        val s = r.body.trim()
        val arr = when {
            s.startsWith("[") -> JSONArray(s)
            // A body that is neither an array nor an object, including a blank one, gives an empty
            // task list.
            s.startsWith("{") -> JSONObject(s).optJSONArray("tasks") ?: JSONArray()
            else -> JSONArray()
        }
        return (0 until arr.length()).mapNotNull { i -> arr.optJSONObject(i)?.let { WsTask.from(it) } }
    }

    suspend fun createTask(
        title: String, description: String, assigneeId: String, dueAtMs: Long?,
    ): WsTask {
        val body = JSONObject().put("title", title).put("description", description)
            .put("assignee_id", assigneeId)
        // The due time is sent only when given, so a null value means no `due_at_ms` key.
        if (dueAtMs != null) body.put("due_at_ms", dueAtMs)
        return WsTask.from(obj("POST", "/v1/tasks", body = body))
    }

    /** Posts a decision, with an optional note, on a task. */
    suspend fun decideTask(id: String, decision: String, note: String? = null): WsTask {
        // Only a null note is left out; an empty string is still sent.
        val body = JSONObject().put("decision", decision).apply { if (note != null) put("note", note) }
        return WsTask.from(obj("POST", "/v1/tasks/${enc(id)}/decide", body = body))
    }

    // ── Bot ────────────────────────────────────────────────────────────────────
    /** Text is cut to 500 characters first. */
    suspend fun botMessage(text: String, docId: String?): BotReply {
        // `take(500)` counts UTF-16 chars, so longer input is cut silently and never rejected.
        val body = JSONObject().put("text", text.take(500))
        if (!docId.isNullOrEmpty()) body.put("doc_id", docId)
        return BotReply.from(obj("POST", "/v1/bot/message", body = body))
    }

    /**
     * URLEncoder uses form encoding, which turns spaces into `+`. Replacing those with `%20` makes
     * the value safe as a path segment, so "Food & rent" becomes "Food%20%26%20rent".
     */
    internal fun enc(s: String) = URLEncoder.encode(s, "UTF-8").replace("+", "%20")
}
