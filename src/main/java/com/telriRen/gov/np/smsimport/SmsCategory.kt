package com.telriRen.gov.np.smsimport

/**
 * A transaction category with English and Nepali labels.
 */
data class SmsCategory(
    val key: String,
    val en: String,
    val ne: String,
    /** "expense", "income" or "both" — which direction this category applies to. */
    val kind: String,
)
