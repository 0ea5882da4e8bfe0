package com.telriRen.gov.np.core

import kotlinx.serialization.Serializable

/**
 * Property names serve as JSON keys, so snake_case must match the wire format; fields defaulting
 * to null may be absent, the others are required.
 */
object Api {
    /*
     * A ride request with its pickup and drop points, fare estimate, status
     * and timestamps.
     */
    @Serializable
    data class BongaTrip(
        val id: String,
        val rider_user_id: String,
        val pickup_lat: Double,
        val pickup_lng: Double,
        val pickup_label: String? = null,
        val drop_lat: Double,
        val drop_lng: Double,
        val drop_label: String? = null,
        val fare_estimate_npr: Double? = null,
        val status: String,
        val accepted_driver_id: String? = null,
        val hailed_at_ms: Long,
        val accepted_at_ms: Long? = null,
        val ended_at_ms: Long? = null,
        val cancel_reason: String? = null,
    )

}
