package com.telriRen.gov.np.core

import kotlinx.serialization.Serializable

// Contact data model, with its serializable fields and their defaults.
object Api {

/**
 * Only user_id is required; decoding uses these defaults for any other missing field.
 */
@Serializable data class Contact(
    val user_id: String,
    val display_name: String = "",
    val initials: String = "",
    val avatar_photo_id: String? = null,
    val verified: Boolean = false,
    val title: String? = null,
    val handle: String? = null,
)
}
