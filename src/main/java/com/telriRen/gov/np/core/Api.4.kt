package com.telriRen.gov.np.core

import kotlinx.serialization.Serializable

object Api {

    /**
     * Property names are the serialized keys, so renaming one changes the wire format.
     */
    @Serializable
    data class AISearchHit(
        val id: String,
        val title: String,
        val snippet: String,
        val category: String
    )

    @Serializable
    data class AISearchRequest(
        val query: String,
        val limit: Int
    )

}
