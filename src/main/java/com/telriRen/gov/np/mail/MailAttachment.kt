/*
 * Holds one attachment's metadata and renders it either as a send reference keyed by upload or
 * blob id, or as a local record keeping name, type, size and url.
 */
package com.telriRen.gov.np.mail

import org.json.JSONObject

data class MailAttachment(
    val id: String,
    val name: String,
    val type: String,
    val size: Long,
    val inline: Boolean,
    val cid: String?,
    val url: String? = null,
    val warning: String? = null,
    /** true when id is an upload-endpoint id (sends as upload_id), false → blob_id */
    val isUpload: Boolean = false,
) {
    /**
     * The send form carries only the id; isUpload decides which key holds it.
     */
    fun toSendJson(): JSONObject = if (isUpload) JSONObject().put("upload_id", id).put("inline_cid", JSONObject.NULL)
    else JSONObject().put("blob_id", id)

    fun toLocalJson(): JSONObject = JSONObject()
        .put("id", id).put("name", name).put("type", type).put("size", size).put("is_upload", isUpload)
        .put("url", url ?: JSONObject.NULL)
}
