package com.telriRen.gov.np.core

import kotlinx.serialization.Serializable

// The Api object holds the serializable TrustedIp data class, which holds one trusted IP entry.
object Api {

    /**
     * Property names are the wire keys; a missing label decodes as null.
     */
    @Serializable data class TrustedIp(
        val id: String,
        val owner_sub: String,
        val ip: String,
        val label: String? = null,
        val added_at_ms: Long
    )

}
