package com.telriRen.gov.np.core

import kotlinx.serialization.Serializable

// Serializable status reaction data classes: an emoji with its count,
// and a reactor's user details.
object Api {
    /**
     * Neither field has a default, so kotlinx.serialization fails to decode a reaction that lacks
     * emoji or count.
     */
    @Serializable
    data class StatusReaction(
        val emoji: String,
        val count: Long,
    )

    /** One row of the reactor list. */
    @Serializable
    data class StatusReactor(
        val user_id: String,
        val name: String,
        val handle: String? = null,
        val initials: String = "",
        val avatar_photo_id: String? = null,
        val verified: String? = null,
        val emoji: String,
        val ts_ms: Long = 0,
    )

}
