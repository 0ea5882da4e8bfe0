package com.telriRen.gov.np.workspace

import kotlin.math.roundToLong

/**
 * Money helpers: Devanagari digit swap, lakh/crore grouping (3 + 2,2,…), amount parse to integer
 * paisa, and the rupee display. Parsing and full formatting use integer math only; the only float is
 * the [formatCompact] rounding.
 */
object Money {
    private val DEVA = charArrayOf('\u0966', '\u0967', '\u0968', '\u0969', '\u096A', '\u096B', '\u096C', '\u096D', '\u096E', '\u096F')
    private val STRIP = Regex("rs\\.?|npr|\u0930\u0941\\.?|,|\\s", RegexOption.IGNORE_CASE)
    /**
     * A leading digit is required, so ".5" fails, while "12." passes with an empty fraction.
     */
    private val AMOUNT = Regex("^\\d+(\\.\\d{0,2})?$")

    /** Swap ASCII 0-9 to Devanagari digits; everything else untouched. */
    fun toNepaliDigits(s: String): String = buildString(s.length) {
        for (ch in s) append(if (ch in '0'..'9') DEVA[ch - '0'] else ch)
    }

    /** Normalise Devanagari and Arabic-Indic digits in typed input to the ASCII 0-9 the parser expects. */
    fun toAsciiDigits(s: String): String = buildString(s.length) {
        for (ch in s) append(
            when (ch) {
                in '\u0966'..'\u096F' -> '0' + (ch.code - 0x0966) // Devanagari
                in '\u0660'..'\u0669' -> '0' + (ch.code - 0x0660) // Arabic-Indic
                else -> ch
            }
        )
    }

    /** Lakh/crore grouping: last 3, then 2,2,… (1234567 → 12,34,567). */
    fun groupNepali(intDigits: String): String {
        if (intDigits.length <= 3) return intDigits
        val last3 = intDigits.takeLast(3)
        var rest = intDigits.dropLast(3)
        val groups = ArrayDeque<String>()
        // A leftover of one or two digits becomes the leading group, so 123456 becomes 1,23,456.
        while (rest.length > 2) { groups.addFirst(rest.takeLast(2)); rest = rest.dropLast(2) }
        if (rest.isNotEmpty()) groups.addFirst(rest)
        return groups.joinToString(",") + "," + last3
    }

    /**
     * The rupee display. [nepali] selects Devanagari digits and the Nepali symbol; [symbol] prefixes the
     * currency; [showPaisa] always shows two paisa digits; [whole] rounds half up to whole rupees;
     * [signed] prefixes "+" on positive amounts.
     */
    fun formatNpr(
        paisa: Long,
        nepali: Boolean = false,
        symbol: Boolean = true,
        showPaisa: Boolean = false,   // default-false: paisa hidden unless shown / non-zero
        whole: Boolean = false,
        signed: Boolean = false,
    ): String {
        val neg = paisa < 0
        val abs = kotlin.math.abs(paisa)
        var r = abs / 100
        var p = abs % 100
        // For example, 12350 paisa gives r=123 and p=50, which rounds to 124.
        if (whole) { if (p >= 50) r += 1; p = 0 }   // round-half-up to whole rupees; paisa dropped
        var s = groupNepali(r.toString())
        if (!whole && (p != 0L || showPaisa)) s += "." + p.toString().padStart(2, '0')
        // The minus is U+2212, not ASCII '-'. Zero never gets '+', since only paisa > 0 qualifies.
        val sign = if (neg) "\u2212" else if (signed && paisa > 0) "+" else ""
        return sign + (if (symbol) (if (nepali) "\u0930\u0941 " else "Rs ") else "") + (if (nepali) toNepaliDigits(s) else s)
    }

    /** Compact k/L/Cr figures. */
    fun formatCompact(paisa: Long, nepali: Boolean = false): String {
        val a = kotlin.math.abs(paisa).toDouble() / 100.0
        val t: String
        t = when {
            // Thresholds are in rupees: 1e7 is one crore and 1e5 is one lakh. For example, 1234567
            // rupees gives "12.3L".
            a >= 1e7 -> trim(a / 1e7) + "Cr"
            a >= 1e5 -> trim(a / 1e5) + "L"
            a >= 1e3 -> trim(a / 1e3) + "k"
            else -> a.roundToLong().toString()
        }
        val s = (if (paisa < 0) "\u2212" else "") + t
        return if (nepali) toNepaliDigits(s) else s
    }

    private fun trim(n: Double): String {
        // Rounds half up to one decimal, so 12.34 becomes "12.3". A whole result drops ".0", so
        // 5.0 becomes "5".
        val x = (n * 10).roundToLong() / 10.0
        return if (x == x.toLong().toDouble()) x.toLong().toString() else x.toString()
    }

    /**
     * Parse a typed amount to integer paisa, or null if invalid. Integer math only
     * (paisa = whole*100 + frac). Accepts Devanagari and Arabic-Indic digits; Rs/NPR/Nepali rupee
     * markers, commas and whitespace are stripped. At most 13 whole digits and 2 decimals.
     * Zero or non-numeric → null.
     */
    fun parseAmount(input: String): Long? {
        val s = STRIP.replace(toAsciiDigits(input), "")
        if (!AMOUNT.matches(s)) return null
        val parts = s.split('.')
        val whole = parts[0]
        val frac = if (1 < parts.size) parts[1] else ""
        // Thirteen digits times 100 stays near 1e15, well inside the Long range, so the multiply
        // below cannot overflow.
        if (whole.length > 13) return null
        // The fraction is padded on the right, then cut to two digits: "5" gives 50 paisa, "05"
        // gives 5, and "" gives 0.
        val paisa = whole.toLong() * 100 + (frac + "00").take(2).toLong()
        return if (paisa > 0) paisa else null
    }

    /** Render integer paisa as a plain, ungrouped input value ("50000.05" / "50000"); the sign is dropped. */
    fun paisaToInput(paisa: Long): String {
        val r = kotlin.math.abs(paisa) / 100
        val p = kotlin.math.abs(paisa) % 100
        return if (p != 0L) "$r.${p.toString().padStart(2, '0')}" else "$r"
    }
}
