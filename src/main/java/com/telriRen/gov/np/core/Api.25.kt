package com.telriRen.gov.np.core

import kotlinx.serialization.Serializable

object Api {
    /**
     * Only user_id is required; any other field absent from the payload decodes to its default.
     */
    @Serializable data class PublicProfile(
        val user_id:         String,
        val display_name:    String  = "",
        val title:           String  = "",
        val initials:        String  = "",
        val avatar_photo_id: String? = null,
        val verified:        Boolean = false,
        val handle:          String? = null,
    )

    /**
     * exclusive defaults to true when omitted.
     */
    @Serializable data class ReactOneReq(
        val emoji:     String,
        val exclusive: Boolean = true,
    )

}
