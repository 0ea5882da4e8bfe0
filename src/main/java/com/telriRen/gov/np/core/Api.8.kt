package com.telriRen.gov.np.core

import kotlinx.serialization.Serializable

/**
 * Serializable wire types. Property names are used as the JSON keys (snake_case).
 */
object Api {

    /**
     * Only user_id, status, online and driving_licence_no are required when decoding. Every other
     * key may be absent and then decodes to null, or to zero for counts, sums and applied_at_ms.
     */
    @Serializable
    data class BongaDriverRow(
        val user_id: String, val status: String, val online: Boolean,
        val driving_licence_no: String, val dl_class: String? = null, val dl_expires_at_ms: Long? = null,
        val primary_vehicle: String? = null, val bonga_credential_id: String? = null,
        val rating_sum: Double = 0.0, val rating_count: Long = 0, val trips_completed: Long = 0,
        val applied_at_ms: Long = 0, val approved_at_ms: Long? = null, val suspended_at_ms: Long? = null,
        val bank_account_hash: String? = null,
    )

    // ---------- Bonga taxi ----------

    /** A rider's hail: pickup and drop coordinates, each with an optional label. */
    @Serializable
    data class BongaHailRequest(
        val pickup_lat: Double, val pickup_lng: Double, val pickup_label: String? = null,
        val drop_lat: Double, val drop_lng: Double, val drop_label: String? = null,
    )

}
