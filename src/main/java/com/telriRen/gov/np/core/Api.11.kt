package com.telriRen.gov.np.core

import kotlinx.serialization.Serializable

// Serializable request and response payloads for minting a Bonga QR token.
object Api {
    /**
     * Missing fields decode to a null trip_id and scope "pay".
     */
    @Serializable
    data class BongaQrMintRequest(
        val trip_id: String? = null,
        val scope: String = "pay",
    )

    /**
     * No defaults, so decoding fails if any field is missing.
     */
    @Serializable
    data class BongaQrMintResponse(
        val token: String,
        val user_id: String,
        val expires_at_ms: Long,
    )
}
