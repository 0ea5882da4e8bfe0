package com.telriRen.gov.np.smsimport

import kotlinx.serialization.Serializable

/** A category suggestion together with the keywords that select it. */
@Serializable
data class SmsCategoryHint(
    val category: String,
    val kind: String,
    val keywords: List<String>
)
