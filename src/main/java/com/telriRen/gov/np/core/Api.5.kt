package com.telriRen.gov.np.core

import kotlinx.serialization.Serializable

object Api {

    // ── AI Search ────────────────────────────────────────────────────

    @Serializable
    data class AISearchResponse(
        val status: String,
        val partner: String,
        val query: String,
        val count: Long,
        val latency_ms: Long,
        val results: List<AISearchHit>,
    )


    // ── Trusted IP allowlist ────────────────────────────────────────

    @Serializable
    data class AddTrustedIpReq(val ip: String, val label: String? = null)


    // ── Bonga protocol ──────────────────────────────────────────────

    @Serializable
    data class BongaAcceptRequest(val driver_user_id: String)

}
