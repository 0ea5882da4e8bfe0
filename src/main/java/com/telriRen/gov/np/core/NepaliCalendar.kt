package com.telriRen.gov.np.core

/** Nepali (Bikram Sambat) calendar helpers; here only the Devanagari digits. */
object NepaliCalendar {
    private const val DIGITS = "०१२३४५६७८९"

    /** [s] with every ASCII digit replaced by its Devanagari digit; other characters stay. */
    fun toDevanagari(s: String): String = buildString(s.length) {
        for (ch in s) append(if (ch in '0'..'9') DIGITS[ch - '0'] else ch)
    }
}
