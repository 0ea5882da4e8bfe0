/*
 * Pairs a sender string with a name, serializable through kotlinx.serialization.
 */
package com.telriRen.gov.np.smsimport

import kotlinx.serialization.Serializable

/**
 * Both fields are required non-null strings when decoding.
 */
@Serializable
data class CustomSender(
    val sender: String,
    val name: String
)
