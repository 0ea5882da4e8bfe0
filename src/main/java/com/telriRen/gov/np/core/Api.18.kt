package com.telriRen.gov.np.core

import kotlinx.serialization.Serializable

object Api {
    /**
     * Only user_id is required; absent fields decode to these defaults.
     */
    @Serializable
    data class FollowRequest(
        val user_id: String,
        val display_name: String = "",
        val initials: String = "",
        val avatar_photo_id: String? = null,
        val verified: Boolean = false,
        val created_at_ms: Long = 0L,
    )

    /**
     * A missing status decodes as an empty string.
     */
    @Serializable
    data class FollowRequestOutcome(
        val user_id: String,
        val status: String = "",
    )

}
