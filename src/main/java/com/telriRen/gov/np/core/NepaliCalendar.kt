/*
 * Converts a java.util.Date into a Bikram Sambat date label by counting days from a fixed
 * Gregorian epoch and using up a month-length table. formatDate first reduces the Date to a local
 * calendar day. toBs then subtracts EPOCH and walks DAYS month by month to get year, month and
 * day. formatDate renders that result with Nepali month names and Devanagari digits, or with
 * English names and ASCII digits. All state is immutable tables, so calls may come in any order.
 * Days before EPOCH or after the last tabled month produce an empty string.
 */
package com.telriRen.gov.np.core

import java.time.LocalDate
import java.time.ZoneId
import java.time.temporal.ChronoUnit
import java.util.Date

/** Nepali (Bikram Sambat) calendar helpers: Gregorian to BS dates, BS date labels and Devanagari digits. */
object NepaliCalendar {
    /**
     * Each digit is looked up by its numeric value, so the character at index n must be the
     * Devanagari form of n, kept in order 0 through 9.
     */
    private const val DIGITS = "०१२३४५६७८९"

    /** How much a BS label says: [SHORT] "20 Jestha 2082", [LONG] with the era, "20 Jestha 2082 BS". */
    enum class Style { SHORT, LONG }

    /** [s] with every ASCII digit replaced by its Devanagari digit; other characters stay. */
    fun toDevanagari(s: String): String = buildString(s.length) {
        // The range check means ch - '0' is always 0..9; for example "2082" becomes DIGITS[2],
        // DIGITS[0], DIGITS[8], DIGITS[2]. Any other character, including a digit already in
        // Devanagari, is copied unchanged.
        for (ch in s) append(if (ch in '0'..'9') DIGITS[ch - '0'] else ch)
    }

    /**
     * The BS date of the calendar day [date] falls on in the device's time zone, as a label in
     * Nepali (month names and Devanagari digits) when [lang] is "ne", else in English. "" when the
     * day lies outside the table (BS 2000–2100).
     */
    fun formatDate(date: Date, lang: String, style: Style): String {
        // The time of day is dropped and the device's default zone decides the day, so one instant
        // can map to different BS days on devices set to different zones.
        val day = date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate()
        // A null from toBs means the day is outside the table, and the function stops here with
        // the empty string.
        val (y, m, d) = toBs(day) ?: return ""
        // Only the exact string "ne" picks Nepali; values such as "NE" or "ne-NP" fall through to
        // English.
        return if (lang == "ne") {
            // toBs returns a 1-based month, hence m - 1 into the 12-entry name list; the order is
            // day, month, year, as in "२० जेठ २०८२".
            val s = toDevanagari("$d") + " " + MONTHS_NE[m - 1] + " " + toDevanagari("$y")
            // LONG only appends the era marker after a space; SHORT returns the same text without
            // it.
            if (style == Style.LONG) "$s वि.सं." else s
        } else {
            // The English label uses plain ASCII digits, e.g. d = 20, m = 2, y = 2082 gives "20
            // Jestha 2082".
            val s = "$d ${MONTHS_EN[m - 1]} $y"
            // The same SHORT/LONG rule as the Nepali branch, with "BS" as the suffix.
            if (style == Style.LONG) "$s BS" else s
        }
    }

    /** (year, month 1–12, day) in BS for the Gregorian [day], or null outside the table. */
    private fun toBs(day: LocalDate): Triple<Int, Int, Int>? {
        // A whole-day count where EPOCH itself is 0, which comes out as 1 Baishakh 2000; the value
        // is a Long until a month is found.
        var left = ChronoUnit.DAYS.between(EPOCH, day)
        // Any Gregorian day before EPOCH has no row in the table.
        if (left < 0) return null
        // Row index i is the year offset from FIRST_YEAR, so the rows must stay in year order with
        // none missing.
        for ((i, months) in DAYS.withIndex()) {
            // Months are used up in table order; for example left = 30 passes Baishakh 2000 (30
            // days) and lands on day 1 of Jestha.
            for ((mi, len) in months.withIndex()) {
                // left is the 0-based offset within this month, so the day is left + 1, giving
                // 1..len; left = 0 returns (2000, 1, 1) and left = 31 returns (2000, 2, 2). The
                // toInt call cannot lose digits because left is below the month length here.
                if (left < len) return Triple(FIRST_YEAR + i, mi + 1, left.toInt() + 1)
                // The whole month is skipped, so left stays a count of days from the start of the
                // next month.
                left -= len
            }
        }
        // Reached only when the day falls after the last Chaitra of 2100, the final row.
        return null
    }

    /**
     * Index 0 is Baishakh, matching column 0 of each DAYS row and the m - 1 lookup in formatDate.
     */
    private val MONTHS_EN = listOf("Baishakh", "Jestha", "Asar", "Shrawan", "Bhadra", "Asoj",
        "Kartik", "Mangsir", "Poush", "Magh", "Falgun", "Chaitra")
    /**
     * Same order as MONTHS_EN, so one index serves both lists.
     */
    private val MONTHS_NE = listOf("बैशाख", "जेठ", "असार", "साउन", "भदौ", "असोज",
        "कात्तिक", "मंसिर", "पुस", "माघ", "फागुन", "चैत")

    /** 1 Baishakh of [FIRST_YEAR] BS. */
    private val EPOCH: LocalDate = LocalDate.of(1943, 4, 14)
    /**
     * Must name the BS year that EPOCH opens, since toBs adds the row index to it; changing one
     * without the other shifts every converted date.
     */
    private const val FIRST_YEAR = 2000

    /** Days in each month (Baishakh … Chaitra) of BS 2000, 2001, … 2100, as the published calendar gives them. */
    private val DAYS = arrayOf(
        intArrayOf(30, 32, 31, 32, 31, 30, 30, 30, 29, 30, 29, 31),  // 2000
        intArrayOf(31, 31, 32, 31, 31, 31, 30, 29, 30, 29, 30, 30),
        intArrayOf(31, 31, 32, 32, 31, 30, 30, 29, 30, 29, 30, 30),
        intArrayOf(31, 32, 31, 32, 31, 30, 30, 30, 29, 29, 30, 31),
        intArrayOf(30, 32, 31, 32, 31, 30, 30, 30, 29, 30, 29, 31),
        intArrayOf(31, 31, 32, 31, 31, 31, 30, 29, 30, 29, 30, 30),
        intArrayOf(31, 31, 32, 32, 31, 30, 30, 29, 30, 29, 30, 30),
        intArrayOf(31, 32, 31, 32, 31, 30, 30, 30, 29, 29, 30, 31),
        intArrayOf(31, 31, 31, 32, 31, 31, 29, 30, 30, 29, 29, 31),
        intArrayOf(31, 31, 32, 31, 31, 31, 30, 29, 30, 29, 30, 30),
        intArrayOf(31, 31, 32, 32, 31, 30, 30, 29, 30, 29, 30, 30),  // 2010
        intArrayOf(31, 32, 31, 32, 31, 30, 30, 30, 29, 29, 30, 31),
        intArrayOf(31, 31, 31, 32, 31, 31, 29, 30, 30, 29, 30, 30),
        intArrayOf(31, 31, 32, 31, 31, 31, 30, 29, 30, 29, 30, 30),
        intArrayOf(31, 31, 32, 32, 31, 30, 30, 29, 30, 29, 30, 30),
        intArrayOf(31, 32, 31, 32, 31, 30, 30, 30, 29, 29, 30, 31),
        intArrayOf(31, 31, 31, 32, 31, 31, 29, 30, 30, 29, 30, 30),
        intArrayOf(31, 31, 32, 31, 31, 31, 30, 29, 30, 29, 30, 30),
        intArrayOf(31, 32, 31, 32, 31, 30, 30, 29, 30, 29, 30, 30),
        intArrayOf(31, 32, 31, 32, 31, 30, 30, 30, 29, 30, 29, 31),
        intArrayOf(31, 31, 31, 32, 31, 31, 30, 29, 30, 29, 30, 30),  // 2020
        intArrayOf(31, 31, 32, 31, 31, 31, 30, 29, 30, 29, 30, 30),
        intArrayOf(31, 32, 31, 32, 31, 30, 30, 30, 29, 29, 30, 30),
        intArrayOf(31, 32, 31, 32, 31, 30, 30, 30, 29, 30, 29, 31),
        intArrayOf(31, 31, 31, 32, 31, 31, 30, 29, 30, 29, 30, 30),
        intArrayOf(31, 31, 32, 31, 31, 31, 30, 29, 30, 29, 30, 30),
        intArrayOf(31, 32, 31, 32, 31, 30, 30, 30, 29, 29, 30, 31),
        intArrayOf(30, 32, 31, 32, 31, 30, 30, 30, 29, 30, 29, 31),
        intArrayOf(31, 31, 32, 31, 31, 31, 30, 29, 30, 29, 30, 30),
        intArrayOf(31, 31, 32, 31, 32, 30, 30, 29, 30, 29, 30, 30),
        intArrayOf(31, 32, 31, 32, 31, 30, 30, 30, 29, 29, 30, 31),  // 2030
        intArrayOf(30, 32, 31, 32, 31, 30, 30, 30, 29, 30, 29, 31),
        intArrayOf(31, 31, 32, 31, 31, 31, 30, 29, 30, 29, 30, 30),
        intArrayOf(31, 31, 32, 32, 31, 30, 30, 29, 30, 29, 30, 30),
        intArrayOf(31, 32, 31, 32, 31, 30, 30, 30, 29, 29, 30, 31),
        intArrayOf(30, 32, 31, 32, 31, 31, 29, 30, 30, 29, 29, 31),
        intArrayOf(31, 31, 32, 31, 31, 31, 30, 29, 30, 29, 30, 30),
        intArrayOf(31, 31, 32, 32, 31, 30, 30, 29, 30, 29, 30, 30),
        intArrayOf(31, 32, 31, 32, 31, 30, 30, 30, 29, 29, 30, 31),
        intArrayOf(31, 31, 31, 32, 31, 31, 29, 30, 30, 29, 30, 30),
        intArrayOf(31, 31, 32, 31, 31, 31, 30, 29, 30, 29, 30, 30),  // 2040
        intArrayOf(31, 31, 32, 32, 31, 30, 30, 29, 30, 29, 30, 30),
        intArrayOf(31, 32, 31, 32, 31, 30, 30, 30, 29, 29, 30, 31),
        intArrayOf(31, 31, 31, 32, 31, 31, 29, 30, 30, 29, 30, 30),
        intArrayOf(31, 31, 32, 31, 31, 31, 30, 29, 30, 29, 30, 30),
        intArrayOf(31, 32, 31, 32, 31, 30, 30, 29, 30, 29, 30, 30),
        intArrayOf(31, 32, 31, 32, 31, 30, 30, 30, 29, 29, 30, 31),
        intArrayOf(31, 31, 31, 32, 31, 31, 30, 29, 30, 29, 30, 30),
        intArrayOf(31, 31, 32, 31, 31, 31, 30, 29, 30, 29, 30, 30),
        intArrayOf(31, 32, 31, 32, 31, 30, 30, 30, 29, 29, 30, 30),
        intArrayOf(31, 32, 31, 32, 31, 30, 30, 30, 29, 30, 29, 31),  // 2050
        intArrayOf(31, 31, 31, 32, 31, 31, 30, 29, 30, 29, 30, 30),
        intArrayOf(31, 31, 32, 31, 31, 31, 30, 29, 30, 29, 30, 30),
        intArrayOf(31, 32, 31, 32, 31, 30, 30, 30, 29, 29, 30, 30),
        intArrayOf(31, 32, 31, 32, 31, 30, 30, 30, 29, 30, 29, 31),
        intArrayOf(31, 31, 32, 31, 31, 31, 30, 29, 30, 29, 30, 30),
        intArrayOf(31, 31, 32, 31, 32, 30, 30, 29, 30, 29, 30, 30),
        intArrayOf(31, 32, 31, 32, 31, 30, 30, 30, 29, 29, 30, 31),
        intArrayOf(30, 32, 31, 32, 31, 30, 30, 30, 29, 30, 29, 31),
        intArrayOf(31, 31, 32, 31, 31, 31, 30, 29, 30, 29, 30, 30),
        intArrayOf(31, 31, 32, 32, 31, 30, 30, 29, 30, 29, 30, 30),  // 2060
        intArrayOf(31, 32, 31, 32, 31, 30, 30, 30, 29, 29, 30, 31),
        intArrayOf(31, 31, 31, 32, 31, 31, 29, 30, 29, 30, 29, 31),
        intArrayOf(31, 31, 32, 31, 31, 31, 30, 29, 30, 29, 30, 30),
        intArrayOf(31, 31, 32, 32, 31, 30, 30, 29, 30, 29, 30, 30),
        intArrayOf(31, 32, 31, 32, 31, 30, 30, 30, 29, 29, 30, 31),
        intArrayOf(31, 31, 31, 32, 31, 31, 29, 30, 30, 29, 29, 31),
        intArrayOf(31, 31, 32, 31, 31, 31, 30, 29, 30, 29, 30, 30),
        intArrayOf(31, 31, 32, 32, 31, 30, 30, 29, 30, 29, 30, 30),
        intArrayOf(31, 32, 31, 32, 31, 30, 30, 30, 29, 29, 30, 31),
        intArrayOf(31, 31, 31, 32, 31, 31, 29, 30, 30, 29, 30, 30),  // 2070
        intArrayOf(31, 31, 32, 31, 31, 31, 30, 29, 30, 29, 30, 30),
        intArrayOf(31, 32, 31, 32, 31, 30, 30, 29, 30, 29, 30, 30),
        intArrayOf(31, 32, 31, 32, 31, 30, 30, 30, 29, 29, 30, 31),
        intArrayOf(31, 31, 31, 32, 31, 31, 30, 29, 30, 29, 30, 30),
        intArrayOf(31, 31, 32, 31, 31, 31, 30, 29, 30, 29, 30, 30),
        intArrayOf(31, 32, 31, 32, 31, 30, 30, 30, 29, 29, 30, 30),
        intArrayOf(31, 32, 31, 32, 31, 30, 30, 30, 29, 30, 29, 31),
        intArrayOf(31, 31, 31, 32, 31, 31, 30, 29, 30, 29, 30, 30),
        intArrayOf(31, 31, 32, 31, 31, 31, 30, 29, 30, 29, 30, 30),
        intArrayOf(31, 32, 31, 32, 31, 30, 30, 30, 29, 29, 30, 30),  // 2080
        intArrayOf(31, 32, 31, 32, 31, 30, 30, 30, 29, 30, 29, 31),
        intArrayOf(31, 31, 32, 31, 31, 31, 30, 29, 30, 29, 30, 30),
        intArrayOf(31, 31, 32, 31, 31, 30, 30, 30, 29, 30, 30, 30),
        intArrayOf(31, 31, 32, 31, 31, 30, 30, 30, 29, 30, 30, 30),
        intArrayOf(31, 32, 31, 32, 30, 31, 30, 30, 29, 30, 30, 30),
        intArrayOf(30, 32, 31, 32, 31, 30, 30, 30, 29, 30, 30, 30),
        intArrayOf(31, 31, 32, 31, 31, 31, 30, 29, 30, 30, 30, 30),
        intArrayOf(30, 31, 32, 32, 30, 31, 30, 30, 29, 30, 30, 30),
        intArrayOf(30, 32, 31, 32, 31, 30, 30, 30, 29, 30, 30, 30),
        intArrayOf(30, 32, 31, 32, 31, 30, 30, 30, 29, 30, 30, 30),  // 2090
        intArrayOf(31, 31, 32, 31, 31, 31, 30, 30, 29, 30, 30, 30),
        intArrayOf(30, 31, 32, 32, 31, 30, 30, 30, 29, 30, 30, 30),
        intArrayOf(30, 32, 31, 32, 31, 30, 30, 30, 29, 30, 30, 30),
        intArrayOf(31, 31, 32, 31, 31, 30, 30, 30, 29, 30, 30, 30),
        intArrayOf(31, 31, 32, 31, 31, 31, 30, 29, 30, 30, 30, 30),
        intArrayOf(30, 31, 32, 32, 31, 30, 30, 29, 30, 29, 30, 30),
        intArrayOf(31, 32, 31, 32, 31, 30, 30, 30, 29, 30, 30, 30),
        intArrayOf(31, 31, 32, 31, 31, 31, 29, 30, 29, 30, 29, 31),
        intArrayOf(31, 31, 32, 31, 31, 31, 30, 29, 29, 30, 30, 30),
        intArrayOf(31, 32, 31, 32, 30, 31, 30, 29, 30, 29, 30, 30),  // 2100
    )
}
