package com.telriRen.gov.np.core

import kotlinx.serialization.Serializable

object Api {
    @Serializable
    data class MeetJoinResponse(
        val url: String,
        val token: String,
        val room: String,
        val identity: String,
    )

    /**
     * A missing url key decodes to null instead of failing.
     */
    @Serializable
    data class MeetStatusResponse(
        val enabled: Boolean,
        val url: String? = null,
    )
}
