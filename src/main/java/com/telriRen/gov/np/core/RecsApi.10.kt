package com.telriRen.gov.np.core

import kotlinx.serialization.Serializable

/**
 * Property names such as default_tab are used as the JSON keys as written. Every Prefs field has a
 * default, so a payload missing any key still decodes.
 */
object RecsApi {

    // ── Models ───────────────────────────────────────────────────
    @Serializable
    data class Prefs(
        val personalized: Boolean = true,
        val default_tab: String = "for_you",
        val interests: List<String> = emptyList(),
        val languages: List<String> = emptyList(),
        val lang_strict: Boolean = false,
        val city: String? = null,
        val city_opt_in: Boolean = false,
        val age_band: String? = null,
        val safer: Boolean = false,
        val hidden_topics: List<String> = emptyList(),
        val muted_authors: List<String> = emptyList(),
        val topics_catalog: List<String> = emptyList(),
        val cities: List<String> = emptyList(),
    )

    /**
     * With all fields defaulted, an empty object decodes to a Reason whose display is an empty
     * string.
     */
    @Serializable
    data class Reason(
        val code: String = "",
        val text: String = "",
        val text_ne: String? = null,
    ) {
        // Nepali text when the app language is "ne" and a translation exists
        val display: String
            get() = if (AppLanguage.lang == "ne" && !text_ne.isNullOrBlank()) text_ne else text
    }

}
