package com.telriRen.gov.np.core

import kotlinx.serialization.Serializable

/**
 * Recommendations API.
 */
object RecsApi {

    /**
     * Missing fields decode to defaults, so an empty body reads as not ok.
     */
    @Serializable
    private data class FeedbackEnv(val ok: Boolean = false, val prefs: Prefs? = null)

    /**
     * Absent fields decode as empty lists and zero, but personalized defaults to true.
     */
    @Serializable
    data class Learned(
        val topics: List<LearnedTopic> = emptyList(),
        val authors: List<LearnedAuthor> = emptyList(),
        val formats: List<LearnedFormat> = emptyList(),
        val signals_30d: Long = 0,
        val personalized: Boolean = true,
    )
}
