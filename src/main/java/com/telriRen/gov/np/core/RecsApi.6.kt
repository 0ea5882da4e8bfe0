package com.telriRen.gov.np.core

import kotlinx.serialization.Serializable

/**
 * Defaulted fields let partial entries decode, with missing ones becoming blank or zero.
 */
object RecsApi {

    // Serializable data classes for learned author and learned format results.
    @Serializable
    data class LearnedAuthor(
        val handle: String = "",
        val name: String = "",
        val score: Double = 0.0,
    )

    @Serializable
    data class LearnedFormat(
        val format: String = "",
        val score: Double = 0.0,
    )
}
