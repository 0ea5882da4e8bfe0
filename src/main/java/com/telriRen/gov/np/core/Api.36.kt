package com.telriRen.gov.np.core

import kotlinx.serialization.Serializable

// Serializable vault file models: VaultFile and its VaultFileEnvelope wrapper.
object Api {

    /**
     * Snake_case names are the wire keys; a missing relation decodes as null.
     */
    @Serializable
    data class VaultFile(
        val id: String,
        val owner_id: String,
        val name: String,
        val mime: String,
        val size_bytes: Long,
        val created_at_ms: Long,
        val relation: String? = null
    )

    /**
     * Holds one VaultFile under the "file" key.
     */
    @Serializable
    data class VaultFileEnvelope(
        val file: VaultFile
    )
}
