package com.telriRen.gov.np.core

import kotlinx.serialization.Serializable

// Holds the StatusReactors model, a serializable class with a post id and a list of reactors
// that defaults to an empty list.
object Api {
    /**
     * Missing reactors decode as empty; a missing post_id fails decoding.
     */
    @Serializable
    data class StatusReactors(
        val post_id: String,
        val reactors: List<StatusReactor> = emptyList()
    )
}
