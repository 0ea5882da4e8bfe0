package com.telriRen.gov.np.core

import kotlinx.serialization.Serializable

object RecsApi {

    /**
     * Defaulted fields let decoding succeed when keys are missing, yielding empty strings or zero.
     */
    @Serializable
    data class NamedTopic(
        val slug: String = "",
        val label: String = "",
    )

    @Serializable
    data class LearnedTopic(
        val slug: String = "",
        val label: String = "",
        val score: Double = 0.0,
    )

    @Serializable
    data class MutedAuthor(
        val handle: String = "",
        val name: String = "",
    )

}
