package com.telriRen.gov.np.scan

/**
 * Outcome of classifying a scanned document: a human-readable title, a 0–1
 * confidence figure, and the extracted key/value fields.
 */
data class ClassificationResult(
    val title: String,
    val confidence: Double,
    val fields: List<Pair<String, String>>,
)
