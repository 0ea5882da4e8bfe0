/*
 * Holds one imported inbox record as an immutable value that kotlinx.serialization can encode and
 * decode.
 */
package com.telriRen.gov.np.smsimport

import kotlinx.serialization.Serializable

/**
 * Fields with null defaults may be absent when decoding, but every other field must be present or
 * decoding fails.
 */
@Serializable
data class InboxItem(
    val hash: String,
    val receivedMs: Long,
    val amountPaisa: Long,
    val direction: String,
    val date: String,
    val merchant: String? = null,
    val bank: String,
    val last4: String? = null,
    val reference: String? = null,
    val balancePaisa: Long? = null,
    val kind: String,
    val category: String,
)
