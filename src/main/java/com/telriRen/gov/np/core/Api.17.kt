package com.telriRen.gov.np.core

import kotlinx.serialization.Serializable

object Api {
    /**
     * Absent fields decode to these defaults instead of failing.
     */
    @Serializable
    data class FollowListResponse(
        val user_ids: List<String> = emptyList(),
        val requested: List<String> = emptyList(),
    )

    /**
     * Only user_id must be present when decoding.
     */
    @Serializable
    data class FollowOutcome(
        val user_id: String,
        val created: Boolean = false,
        val status: String? = null,
    )

}
