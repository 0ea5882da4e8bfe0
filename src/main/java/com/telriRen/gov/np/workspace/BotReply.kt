/*
 * Builds a BotReply from a JSON object: text, language and intent come from string fields with
 * defaults, actions go through BotAction.listFrom, and suggestions keep only non-blank entries.
 */
package com.telriRen.gov.np.workspace

import org.json.JSONObject

/**
 * A structured reply from the bot. Fields missing from the JSON fall back to
 * defaults.
 */
data class BotReply(
    val replyText: String,
    val lang: String,
    val intent: String,
    val actions: List<BotAction>,
    val suggestions: List<String>,
) {
    companion object {
        fun from(o: JSONObject): BotReply {
            val sug = o.optJSONArray("suggestions")
            // replyText uses "body" only when "reply_text" is empty; suggestions ["a", " ", "b"]
            // become ["a", "b"].
            return BotReply(
                replyText = o.str("reply_text").ifEmpty { o.str("body") },
                lang = o.str("lang", "en"),
                intent = o.str("intent", "unknown"),
                actions = BotAction.listFrom(o.optJSONArray("actions")),
                suggestions = if (sug == null) emptyList()
                else (0 until sug.length()).map { sug.optString(it) }.filter { it.isNotBlank() },
            )
        }
    }
}
