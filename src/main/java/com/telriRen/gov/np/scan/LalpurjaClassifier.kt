/*
 * Treats OCR text as a Lalpurja land certificate when keyword tests on the joined, lowercased
 * pages pass. It then pulls four fields by scanning the lines. Text that fails the tests gets an
 * unclassified result with confidence 0.0, carrying the first page's raw text as a preview.
 */
package com.telriRen.gov.np.scan

object LalpurjaClassifier {

    fun classify(pages: List<PageText>): ClassificationResult {
        // Lowercasing only changes Latin letters, so "LALPURJA" matches; Devanagari has no case.
        val corpus = pages.joinToString("\n") { it.raw }.lowercase()
        // Either Devanagari spelling matches, and so does कित्ता together with क्षेत्रफल.
        val isLalpurja = corpus.contains("लालपूर्जा") ||
            corpus.contains("लालपुर्जा") ||
            corpus.contains("lalpurja") ||
            (corpus.contains("कित्ता") && corpus.contains("क्षेत्रफल"))

        if (!isLalpurja) {
            // An empty page list or an empty first page gives an empty field list.
            val preview = pages.firstOrNull()?.raw ?: ""
            return ClassificationResult(
                title = "Unclassified document",
                confidence = 0.0,
                fields = if (preview.isNotEmpty()) listOf("OCR preview" to preview) else emptyList(),
            )
        }

        // Lines from all pages are joined, so a value can come from the next page's first line.
        val lines = pages.flatMap { it.lines }

        // Text after the last occurrence of key on its line, otherwise the following line.
        fun after(key: String): String? {
            // The first line with usable text wins. For example, "कित्ता नं: 123" gives "नं: 123".
            // If the key ends the last line, the search moves on to later lines.
            lines.forEachIndexed { i, line ->
                if (line.contains(key, ignoreCase = true)) {
                    val idx = line.lastIndexOf(key, ignoreCase = true)
                    val tail = line.substring(idx + key.length).trim()
                    if (tail.isNotEmpty()) return tail
                    if (i + 1 < lines.size) return lines[i + 1]
                }
            }
            return null
        }

        // The Nepali key is tried first, then the English one, and "—" is used when neither is
        // found.
        val fields = listOf(
            "Parcel no." to (after("कित्ता") ?: after("Parcel") ?: "—"),
            "Ward" to (after("वडा") ?: after("Ward") ?: "—"),
            "Owner" to (after("नाम") ?: after("Owner") ?: "—"),
            "Area" to (after("क्षेत्रफल") ?: after("Area") ?: "—"),
        )
        return ClassificationResult(
            title = "Lalpurja · land certificate",
            confidence = 0.85,
            fields = fields,
        )
    }
}
