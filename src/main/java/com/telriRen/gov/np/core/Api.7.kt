package com.telriRen.gov.np.core

import kotlinx.serialization.Serializable

object Api {

    /**
     * Wire shape of one driver row. Fields after `driving_licence_no` are
     * optional and fall back to their defaults when missing from the input.
     */
    @Serializable
    data class BongaDriverRow(
        val user_id: String,
        val status: String,
        val online: Boolean,
        val driving_licence_no: String,
        val dl_class: String? = null,
        val dl_expires_at_ms: Long? = null,
        val primary_vehicle: String? = null,
        val bonga_credential_id: String? = null,
        val rating_sum: Double = 0.0,
        val rating_count: Long = 0L,
        val trips_completed: Long = 0L,
        val applied_at_ms: Long = 0L,
        val approved_at_ms: Long? = null,
        val suspended_at_ms: Long? = null,
        val bank_account_hash: String? = null,
    )
}
