/*
 * Holds a draft's recipients, subject, bodies and attachment metadata, and serialises it two ways.
 * toJson builds the send payload. toLocalJson reuses that payload but overwrites its attachments
 * key with richer records. fromLocalJson reads the local shape back, so the two local methods must
 * keep matching keys.
 */
package com.telriRen.gov.np.mail

import org.json.JSONArray
import org.json.JSONObject

/**
 * A draft being composed.
 * [attachments] holds metadata only (no file bytes).
 */
data class MailDraft(
    val to: List<MailAddr> = emptyList(),
    val cc: List<MailAddr> = emptyList(),
    val bcc: List<MailAddr> = emptyList(),
    val subject: String = "",
    val html: String = "",
    val text: String = "",
    val attachments: List<MailAttachment> = emptyList(),
    val inReplyTo: String? = null,
) {
    /**
     * Only text, not html, is checked for blank content, and inReplyTo is not checked at all.
     */
    val isEmpty: Boolean get() = to.isEmpty() && cc.isEmpty() && bcc.isEmpty() &&
        subject.isBlank() && text.isBlank() && attachments.isEmpty()

    /** Send payload; attachments are referenced by upload or blob id. */
    fun toJson(): JSONObject = JSONObject()
        .put("to", JSONArray(to.map { it.toJson() }))
        .put("cc", JSONArray(cc.map { it.toJson() }))
        .put("bcc", JSONArray(bcc.map { it.toJson() }))
        .put("subject", subject).put("html", html).put("text", text)
        .put("attachments", JSONArray(attachments.map { it.toSendJson() }))
        .put("in_reply_to", inReplyTo ?: JSONObject.NULL)

    /** Persisted local-draft shape (rich metadata so it can be reopened). */
    fun toLocalJson(): JSONObject = toJson()
        .put("attachments", JSONArray(attachments.map { it.toLocalJson() }))

    companion object {
        // Missing strings come back empty through optString. is_upload is reapplied with copy and
        // defaults to false, so an absent flag reopens the attachment as a blob reference.
        fun fromLocalJson(o: JSONObject): MailDraft = MailDraft(
            to = MailParse.addrs(o.opt("to")),
            cc = MailParse.addrs(o.opt("cc")),
            bcc = MailParse.addrs(o.opt("bcc")),
            subject = o.optString("subject"), html = o.optString("html"), text = o.optString("text"),
            attachments = MailParse.list(o.opt("attachments")).map { MailParse.attachment(it).copy(isUpload = MailParse.bool(it, "is_upload") ?: false) },
            inReplyTo = MailParse.str(o, "in_reply_to"),
        )
    }
}
