package com.telriRen.gov.np.core

import kotlinx.serialization.Serializable

object Api {
    /**
     * Names match JSON keys as written; email, ward and photo_url may be absent and then decode as
     * null.
     */
    @Serializable data class Citizen(
        val id: String,
        val name: String,
        val email: String? = null,
        val district: String,
        val municipality: String,
        val municipality_code: String,
        val ward: Int? = null,
        val photo_url: String? = null,
    )

    @Serializable
    data class StatusReaction(val emoji: String, val count: Long, val reacted: Boolean)

    /**
     * A missing article_title decodes as null and a missing my_reactions as an empty list.
     */
    @Serializable data class StatusPost(
        val id: String,
        val author: String,
        val body: String,
        val created_at_ms: Long,
        val ministry: String,
        val author_name: String,
        val author_initials: String,
        val reactions: List<StatusReaction>,
        val reply_count: Long,
        val article_title: String? = null,
        val my_reactions: List<String> = emptyList(),
    )

}
