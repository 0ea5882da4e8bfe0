package com.telriRen.gov.np.core

import kotlinx.serialization.Serializable

object RecsApi {

    /**
     * Every field has a default, so a payload missing any key still decodes.
     */
    @Serializable
    data class Rec(
        val reason: Reason? = null,
        val signals: List<Signal> = emptyList(),
        val topics: List<TopicRef> = emptyList(),
        val explore: Boolean = false,
    )

    /** A labelled signal and its share. */
    @Serializable
    data class Signal(val label: String = "", val share: Double = 0.0)

    /**
     * Keeps status and path as fields besides the message.
     */
    class RecsError(val code: Int, val path: String) : RuntimeException("HTTP $code on $path")
}
