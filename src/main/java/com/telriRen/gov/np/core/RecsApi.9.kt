package com.telriRen.gov.np.core

import kotlinx.serialization.Serializable

object RecsApi {

    /**
     * Property names serve as the wire keys as written, and any key missing from decoded input
     * takes the default shown.
     */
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
        val hidden_topics: List<NamedTopic> = emptyList(),
        val muted_authors: List<MutedAuthor> = emptyList(),
        val topics_catalog: List<CatalogTopic> = emptyList(),
        val cities: List<String> = emptyList()
    )

}
