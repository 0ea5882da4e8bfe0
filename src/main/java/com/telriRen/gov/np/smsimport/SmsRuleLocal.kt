/*
 * Serializable rule linking a merchant, kind and category; autoAdd defaults to false.
 */
package com.telriRen.gov.np.smsimport

import kotlinx.serialization.Serializable

@Serializable
data class SmsRuleLocal(
    val merchant: String,
    val kind: String,
    val category: String,
    val autoAdd: Boolean = false
)
