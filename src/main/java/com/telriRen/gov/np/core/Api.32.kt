package com.telriRen.gov.np.core

import kotlinx.serialization.Serializable

object Api {

    /**
     * Property names are the JSON keys as written; fields with defaults may be missing from
     * incoming payloads.
     */
    @Serializable
    data class StatusReply(
        val id:            String,
        val post_id:       String,
        val author:        String,
        val body:          String,
        val created_at_ms: Long,
        // Optional author details, null when absent.
        val author_name:   String? = null,
        val author_handle: String? = null,
        // Emoji reactions on this reply and the logged-in user's pick.
        val reactions:     List<StatusReaction> = emptyList(),
        val my_reaction:   String? = null,
    )

}
