package com.telriRen.gov.np.core

import kotlinx.serialization.Serializable

object Api {

    // ── Auth: Profile ─────────────────────────────────────────────────────────

    @Serializable
    data class UserProfile(
        val user_id:       String,
        val display_name:  String,
        val ministry:      String,
        val title:         String,
        val initials:      String,
        val phone_number:  String? = null,
        val email:         String? = null,
        val created_at_ms: Long,
        val identity_key_x25519: String? = null,
    ) {
        /**
         * Getter-only properties have no backing field, so serialization skips them; the
         * snake_case constructor names remain the JSON keys.
         */
        val userId:              String  get() = user_id
        /**
         * Null when the profile omits identity_key_x25519.
         */
        val identityKeyX25519:   String? get() = identity_key_x25519
    }

    // ── V2 response: status code and body ────────────────────────────────────

    class V2Response(val code: Int, val body: String)

}
