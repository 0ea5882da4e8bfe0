package com.telriRen.gov.np.core

import kotlinx.serialization.Serializable

object Api {

    /**
     * Property names are the JSON keys. Fields with defaults may be absent from the payload, but
     * decoding fails if any other field is missing.
     */
    @Serializable data class BongaTrip(
        val id: String,
        val rider_user_id: String,
        val pickup_lat: Double, val pickup_lng: Double, val pickup_label: String? = null,
        val drop_lat: Double, val drop_lng: Double, val drop_label: String? = null,
        val fare_estimate_npr: Double? = null,
        val status: String,
        val accepted_driver_id: String? = null,
        val hailed_at_ms: Long,
        val accepted_at_ms: Long? = null,
        val ended_at_ms: Long? = null,
        val cancel_reason: String? = null
    )

    /**
     * Amounts are Doubles in NPR, not integer minor units.
     */
    @Serializable data class BongaSettleRequest(val qr_token: String, val amount_npr: Double)
    @Serializable data class BongaSettleReceipt(
        val payment_id: String, val trip_id: String,
        val amount_npr: Double, val settled_at_ms: Long, val receipt_hash: String
    )

}
