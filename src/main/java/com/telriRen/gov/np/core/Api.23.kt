package com.telriRen.gov.np.core

import kotlinx.serialization.Serializable

object Api {

    /**
     * Only user_id is required; absent JSON keys take these defaults when decoding.
     */
    @Serializable data class PersonHit(
        val user_id: String, val display_name: String = "", val initials: String = "",
        val avatar_photo_id: String? = null, val verified: Boolean = false,
        val status: String = "none", val follows_me: Boolean = false,
        val handle: String? = null,
    )

    @Serializable private class NoBody
}
