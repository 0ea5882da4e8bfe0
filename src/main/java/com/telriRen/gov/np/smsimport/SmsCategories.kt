/*
 * Keeps a fixed list of categories and works out which ones apply to an expense or income
 * direction; fit relies on forKind to swap a key that does not apply for "other", and label gives
 * a key's Nepali or English text, or the key itself when unknown.
 */
package com.telriRen.gov.np.smsimport

object SmsCategories {
    val ALL = listOf(
        SmsCategory("food", "Food", "खाना", "expense"),
        SmsCategory("transport", "Transport", "यातायात", "expense"),
        SmsCategory("rent", "Rent", "भाडा", "expense"),
        SmsCategory("utilities", "Utilities", "बिल", "expense"),
        SmsCategory("shopping", "Shopping", "किनमेल", "expense"),
        SmsCategory("health", "Health", "स्वास्थ्य", "expense"),
        SmsCategory("education", "Education", "शिक्षा", "expense"),
        SmsCategory("entertainment", "Entertainment", "मनोरञ्जन", "expense"),
        SmsCategory("family", "Family", "परिवार", "expense"),
        SmsCategory("remittance", "Remittance", "रेमिट्यान्स", "both"),
        SmsCategory("salary", "Salary", "तलब", "income"),
        SmsCategory("business", "Business", "व्यवसाय", "income"),
        SmsCategory("other", "Other", "अन्य", "both"),
    )

    /**
     * Categories marked "both" match any kind, so forKind("income") yields remittance, salary,
     * business and other.
     */
    fun forKind(kind: String): List<SmsCategory> =
        ALL.filter { it.kind == kind || it.kind == "both" }

    fun label(key: String, ne: Boolean): String =
        ALL.firstOrNull { it.key == key }?.let { if (ne) it.ne else it.en } ?: key

    /**
     * For example fit("food", "income") returns "other", since food is expense-only.
     */
    fun fit(key: String, kind: String): String =
        if (forKind(kind).any { it.key == key }) key else "other"
}
