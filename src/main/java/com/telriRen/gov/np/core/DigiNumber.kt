package com.telriRen.gov.np.core

/** Formatting of DigiNumbers: display grouping, Devanagari digits and the share link. */
object DigiNumber {
    private val DEVA = charArrayOf('\u0966', '\u0967', '\u0968', '\u0969', '\u096A', '\u096B', '\u096C', '\u096D', '\u096E', '\u096F')

    /** The number in groups of three digits, e.g. "123 456 789". */
    fun format(n: String): String = n.filter { it.isDigit() }.chunked(3).joinToString(" ")

    /** [format] with Devanagari digits. */
    fun formatNe(n: String): String = format(n).map { if (it in '0'..'9') DEVA[it - '0'] else it }.joinToString("")

    /** The share link that opens "add by DigiNumber" (browser/NativeLinks: n/<digits>). */
    fun link(n: String): String = "https://browserhost.example/n/${n.filter { it.isDigit() }}"
}
