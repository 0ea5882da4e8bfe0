package com.telriRen.gov.np.core

import kotlinx.serialization.Serializable

object RecsApi {
    /**
     * A missing people field decodes as an empty list.
     */
    @Serializable private data class PeopleEnv(val people: List<Person> = emptyList())

    @Serializable
    data class Person(
        val user_id: String = "",
        val handle: String? = null,
        val name: String = "",
        val avatar_photo_id: String? = null,
        val verified: String? = null,
        val followers: Long = 0,
        val reason: String? = null,
    ) {
        // Handle with exactly one leading '@', or null when the handle is missing or blank.
        val handleText: String? get() {
            // Trims whitespace first, so " @@ann " becomes "ann"; trimStart drops every leading
            // '@', not just one.
            val h = handle?.trim()?.trimStart('@')
            return if (h.isNullOrEmpty()) null else "@$h"
        }
    }

}
