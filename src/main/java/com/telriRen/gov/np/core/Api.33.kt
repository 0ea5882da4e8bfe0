package com.telriRen.gov.np.core

import kotlinx.serialization.Serializable

// Serializable message and thread-summary data types.
object Api {

    /**
     * Property names double as JSON keys, so renaming one changes the serialized format.
     */
    @Serializable
    data class StoredMessage(
        val id: String,
        val from_id: String,
        val to_id: String,
        val body: String,
        val ts: Long,
    )

    @Serializable
    data class ThreadSummary(
        val peer_id: String,
        val last_body: String,
        val last_ts: Long,
        val last_from: String,
        val unread: Long,
    )

}
