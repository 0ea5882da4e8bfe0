package com.telriRen.gov.np.mail

import org.json.JSONObject

data class MailAddr(val name: String, val email: String) {
    /** `"Name <email>"`, or the bare address for a nameless entry. */
    fun formatted(): String = if (name.isBlank()) email else "$name <$email>"

    /** Human label: the name, else the address's local part, else the whole address. */
    val display: String
        get() = name.ifBlank { email.substringBefore('@').ifBlank { email } }

    /** Initials for the avatar; a nameless entry uses its address's local part. */
    val initials: String
        get() {
            val words = name.ifBlank { email.substringBefore('@') }
                .split(' ', '.', '_', '-').filter { it.isNotBlank() }
            return when {
                // Two or more words give their first letters: "Ram Bahadur Thapa" gives "RB".
                words.size >= 2 -> "${words[0][0]}${words[1][0]}"
                // One word gives up to two letters: "admin" gives "AD".
                words.size == 1 -> words[0].take(2)
                else -> "?"
            }.uppercase()
        }

    fun toJson(): JSONObject = JSONObject().put("name", name).put("email", email)
}
