/*
 * Holds one mail signature and builds its JSON form, with snake_case keys for both default flags.
 */
package com.telriRen.gov.np.mail

import org.json.JSONObject

data class MailSignature(
    val id: String?,
    val name: String,
    val html: String,
    val text: String,
    val defaultNew: Boolean,
    val defaultReply: Boolean
) {
    fun toJson(): JSONObject = JSONObject().apply {
        // A null id leaves the key out rather than writing null.
        id?.let { put("id", it) }
        put("name", name)
        put("html", html)
        put("text", text)
        put("default_new", defaultNew)
        put("default_reply", defaultReply)
    }
}
