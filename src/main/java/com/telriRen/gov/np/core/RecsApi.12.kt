package com.telriRen.gov.np.core

import kotlinx.serialization.Serializable

// ── Personalisation: topics ──────────────────────────────────────────────────
object RecsApi {

  /**
   * Missing keys decode to empty strings, and hidden to false.
   */
  @Serializable
  data class TopicRef(val slug: String = "", val label: String = "", val hidden: Boolean = false)

    /**
     * Every field has a default, so entries missing keys still decode; label_ne and reason stay
     * null when absent.
     */
    @Serializable
    data class TopicSuggestion(
        val slug: String = "",
        val label: String = "",
        val label_ne: String? = null,
        val followed: Boolean = false,
        val reason: String? = null,
    ) {
        // Nepali label when the app language is Nepali and one is present, otherwise the default label.
        val display: String get() = if (AppLanguage.lang == "ne" && !label_ne.isNullOrBlank()) label_ne else label
    }
}
