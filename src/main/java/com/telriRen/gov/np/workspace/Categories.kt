package com.telriRen.gov.np.workspace

import androidx.compose.ui.graphics.Color

/** Built-in categories. */
object Categories {
    /**
     * "*" is not a key in ALL, so of("*") returns a fallback category labelled "*".
     */
    const val OVERALL = "*" // sentinel key: overall budget

    /**
     * forKind returns these in this order.
     */
    val ALL: List<Category> = listOf(
        Category("food", "Food", "खाना", Color(0xFFEB6834), "expense"),
        Category("transport", "Transport", "यातायात", Color(0xFF2A78D6), "expense"),
        Category("rent", "Rent", "भाडा", Color(0xFF1BAF7A), "expense"),
        Category("utilities", "Utilities", "बिल", Color(0xFFEDA100), "expense"),
        Category("shopping", "Shopping", "किनमेल", Color(0xFFE87BA4), "expense"),
        Category("health", "Health", "स्वास्थ्य", Color(0xFFE34948), "expense"),
        Category("education", "Education", "शिक्षा", Color(0xFF4A3AA7), "expense"),
        Category("entertainment", "Entertainment", "मनोरञ्जन", Color(0xFF008300), "expense"),
        Category("family", "Family", "परिवार", Color(0xFF256ABF), "expense"),
        Category("remittance", "Remittance", "रेमिट्यान्स", Color(0xFF4A3AA7), "both"),
        Category("salary", "Salary", "तलब", Color(0xFF2A78D6), "income"),
        Category("business", "Business", "व्यवसाय", Color(0xFF1BAF7A), "income"),
        Category("other", "Other", "अन्य", Color(0xFF8A877D), "both"),
    )

    private val FALLBACK = listOf(
        Color(0xFF48A77C), Color(0xFF8F5A0B), Color(0xFF4F46E5),
        Color(0xFF0369A1), Color(0xFFBE185D), Color(0xFF57534E))

    /** Categories valid for a kind (kind or "both"). */
    fun forKind(kind: String): List<Category> =
        ALL.filter { it.kind == kind || it.kind == "both" }

    /** Resolve a stored key to a category, or a neutral one of kind "both"
     *  for unknown keys, colored by the key's hash. */
    fun of(key: String): Category = ALL.firstOrNull { it.key == key }
        ?: run {
            val name = if (key.isNotEmpty())
                // Only the first character is uppercased, and runs of "_" or "-" become one space,
                // e.g. "side__hustle" becomes "Side hustle".
                key.replaceFirstChar { it.uppercase() }.replace(Regex("[_-]+"), " ")
            else "Other"
            // abs keeps the index in 0 until FALLBACK.size, so a key always gets the same fallback
            // color; e.g. a hashCode of -7 picks index 7 % 6 = 1.
            Category(key, name, name, FALLBACK[abs(key.hashCode()) % FALLBACK.size], "both")
        }

    // Like Math.abs, but never negative (Int.MIN_VALUE maps to 0).
    private fun abs(i: Int): Int = if (i == Int.MIN_VALUE) 0 else Math.abs(i)
}
