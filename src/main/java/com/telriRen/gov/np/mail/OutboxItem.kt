/*
 * Stores a queued outgoing message and converts it to and from a JSONObject. toJson writes every
 * field, with each absent nullable value stored as JSONObject.NULL. fromJson reads the fields back
 * through MailParse helpers and fills in defaults for missing keys. The stored next_ms value is
 * not read back, so a reloaded item always starts with nextAttemptMs of 0.
 */
package com.telriRen.gov.np.mail

import org.json.JSONException
import org.json.JSONObject

/**
 * An outbox entry, stored as JSON via [toJson] / [fromJson]. [clientId] identifies the entry;
 * [editorText] is the editor's plain text; [quoteHtml] is the preserved quoted original.
 */
data class OutboxItem(
    val clientId: String,
    val draft: MailDraft,
    val draftId: String?,
    val sendAtMs: Long?,
    val undoSeconds: Int,
    val createdMs: Long,
    val attempts: Int = 0,
    val state: String = "queued",
    val error: String? = null,
    val nextAttemptMs: Long = 0L,
    val editorText: String = "",
    val quoteHtml: String? = null,
    val quoteText: String? = null,
    val isReply: Boolean = false,
    val showCc: Boolean = false,
) {
    /**
     * Only the exact state string "failed" counts, so the default "queued" or any other value
     * gives false.
     */
    val failed: Boolean get() = state == "failed"

    /**
     * Nullable fields are written as JSONObject.NULL rather than left out, so every key is
     * present; fromJson turns these back into null. JSONObject.put may throw JSONException.
     */
    @Throws(JSONException::class)
    fun toJson(): JSONObject =
        JSONObject()
            .put("client_id", clientId)
            .put("draft", draft.toLocalJson())
            .put("draft_id", draftId ?: JSONObject.NULL)
            .put("send_at", sendAtMs ?: JSONObject.NULL)
            .put("undo_s", undoSeconds)
            .put("created_ms", createdMs)
            .put("attempts", attempts)
            .put("state", state)
            .put("error", error ?: JSONObject.NULL)
            .put("next_ms", nextAttemptMs)
            .put("editor", editorText)
            .put("quote_html", quoteHtml ?: JSONObject.NULL)
            .put("quote_text", quoteText ?: JSONObject.NULL)
            .put("is_reply", isReply)
            .put("show_cc", showCc)

    companion object {
        // Returns null only when client_id is missing or draft is not a JSON object. Other missing
        // keys fall back to defaults: 10 undo seconds, the current time for createdMs, 0 attempts
        // and state "queued".
        fun fromJson(o: JSONObject): OutboxItem? {
            val clientId = MailParse.str(o, "client_id") ?: return null
            val draftJson = o.optJSONObject("draft") ?: return null
            val draft = MailDraft.fromLocalJson(draftJson)
            // isNull is true for both a missing key and JSON null, so a missing editor gives ""
            // and a missing quote gives null.
            return OutboxItem(
                clientId = clientId,
                draft = draft,
                draftId = MailParse.str(o, "draft_id"),
                sendAtMs = MailParse.long(o, "send_at"),
                undoSeconds = MailParse.int(o, "undo_s") ?: 10,
                createdMs = MailParse.long(o, "created_ms") ?: System.currentTimeMillis(),
                attempts = MailParse.int(o, "attempts") ?: 0,
                state = MailParse.str(o, "state") ?: "queued",
                error = MailParse.str(o, "error"),
                nextAttemptMs = 0L,
                editorText = if (o.isNull("editor")) "" else o.optString("editor"),
                quoteHtml = if (o.isNull("quote_html")) null else o.optString("quote_html"),
                quoteText = if (o.isNull("quote_text")) null else o.optString("quote_text"),
                isReply = MailParse.bool(o, "is_reply") ?: false,
                showCc = MailParse.bool(o, "show_cc") ?: false,
            )
        }
    }
}
