package com.telriRen.gov.np.core

object RecsApi {

	/**
	 * display falls back to label unless language is "ne" and label_ne is non-blank.
	 */
	@kotlinx.serialization.Serializable
	data class CatalogTopic(
		val slug: String = "",
		val label: String = "",
		val label_ne: String? = null,
		val group: String? = null,
	) { val display: String get() = if (AppLanguage.lang == "ne" && !label_ne.isNullOrBlank()) label_ne else label }

	@kotlinx.serialization.Serializable
	data class AuthorControl(
		val handle: String = "",
		val name: String = "",
		val muted: Boolean = false,
	)

	}
