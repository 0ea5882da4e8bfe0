/*
 * Decodes JSON text into institutions and category hints, using defaults for absent fields.
 */
package com.telriRen.gov.np.smsimport

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

@Serializable
data class SmsSenderTable(
    val version: Int = 1,
    val institutions: List<SmsInstitution> = emptyList(),
    @SerialName("category_hints") val categoryHints: List<SmsCategoryHint> = emptyList()
) {
    companion object {
        // Unknown keys in the JSON are ignored.
        private val json = Json { ignoreUnknownKeys = true }

        /**
         * Malformed JSON or wrong value types make decodeFromString throw instead of returning a
         * table.
         */
        fun parse(text: String): SmsSenderTable = json.decodeFromString(serializer(), text)
    }
}
