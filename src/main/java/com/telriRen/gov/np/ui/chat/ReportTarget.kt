package com.telriRen.gov.np.ui.chat

import com.telriRen.gov.np.core.ChatSafety
import com.telriRen.gov.np.core.nl

// ── Moderation ───────────────────────────────────────────────────────────
// Reporting target: the reported item and its author, as named fields.
data class ReportTarget(
    val kind: String,
    val id: String,
    val authorId: String? = null,
    val authorHandle: String? = null,
    val authorName: String? = null,
    val parentId: String? = null,
    val peer: String? = null,
    val text: String? = null,
    val textIsPublic: Boolean = false,
) {
    // Who the report is about: the @handle when present, else the non-blank name, else a
    // neutral account noun.
    val who: String
        get() = authorHandle?.trim()?.removePrefix("@")?.takeIf { it.isNotEmpty() }
            ?.let { "@$it" }
            ?: authorName?.takeIf { it.isNotBlank() }
            ?: nl("this account", "यो खाता")

    // Whether "block user" applies: a real author who isn't the bot.
    val canBlock: Boolean
        get() = authorId?.isNotBlank() == true &&
            !ChatSafety.isBotId(authorId) &&
            !ChatSafety.isBotId(authorHandle)
}
