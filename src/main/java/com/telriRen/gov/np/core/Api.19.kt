package com.telriRen.gov.np.core

import kotlinx.serialization.Serializable

object Api {

    @Serializable
    data class FollowRequestsResponse(val requests: List<FollowRequest> = emptyList())

    /**
     * Every field has a default, so absent keys decode as zero counts and status "none".
     */
    @Serializable
    data class FollowStats(
        val user_id: String? = null,
        val followers: Long = 0,
        val following: Long = 0,
        val status: String = "none",
        val follows_me: Boolean = false,
        val requested_me: Boolean = false,
        val can_message: Boolean = false
    )


}
