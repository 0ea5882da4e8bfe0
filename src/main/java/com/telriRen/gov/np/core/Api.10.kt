package com.telriRen.gov.np.core

import kotlinx.serialization.Serializable

object Api {
    /**
     * Default Json omits eta_seconds while it stays null.
     */
    @Serializable data class BongaOfferRequest(
        val eta_seconds: Int? = null
    )

    /**
     * No defaults here, so decoding fails if any key is absent.
     */
    @Serializable data class BongaPayment(
        val id: String,
        val trip_id: String,
        val rider_user_id: String,
        val driver_user_id: String,
        val amount_npr: Double,
        val qr_token: String,
        val settled_at_ms: Long,
        val receipt_hash: String
    )

}
