package com.telriRen.gov.np.core

import kotlinx.serialization.Serializable

object Api {
    /**
     * Snake_case property names are used verbatim as serialized keys.
     */
    @Serializable data class DeviceToken(
        val id: String,
        val user_id: String,
        val platform: String,
        val token: String,
        val registered_at_ms: Long,
        val last_seen_ms: Long,
    )
    /**
     * Has no properties, so it serializes with no fields.
     */
    @Serializable private class EmptyBody
    @Serializable data class FollowBody(val user_id: String)
}
