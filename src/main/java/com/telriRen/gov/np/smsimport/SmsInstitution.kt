package com.telriRen.gov.np.smsimport

import kotlinx.serialization.Serializable

/** An institution recognised in SMS messages, with the names and shortcodes it sends from. */
@Serializable
data class SmsInstitution(
    val id: String,
    val name: String,
    val type: String = "bank",
    val aliases: List<String> = emptyList(),
    val shortcodes: List<String> = emptyList(),
)
