package com.telriRen.gov.np.workspace

import java.math.BigInteger
import java.time.LocalDate
import java.time.temporal.ChronoUnit
import java.util.UUID
import kotlin.math.abs

/**
 * Pure money/date/string helpers for the lending workspace. Kept free of Android +
 * Compose so the rules here can be unit-tested on the JVM.
 *
 * Money is **paisa**, integer.
 *
 *  - [resolve] — the schedule validator. A schedule whose rows all carry typed amounts must
 *    sum exactly to the total, so a mismatch blocks the send. Rows left blank share the
 *    remainder evenly; the leftover paisa of that split land on the last blank row.
 *  - [simpleInterest] — `principal × annualRate × elapsed days ÷ 365`, rounded to the paisa.
 *    2-dp rates are held in basis points; see [bpsFromPercent].
 */
object LoanMath {

    /** A schedule row before resolution: a due date (ISO `yyyy-MM-dd`) and an optional typed paisa. */
    data class Draft(val dueOn: String, val amountPaisa: Long?)

    /** A resolved installment: both fields filled, ready to send. */
    data class Resolved(val dueOn: String, val amountPaisa: Long)

    /** Outcome of [resolve]. [Ok] carries filled rows; the rest explain why the send blocks. */
    sealed class Plan {
        data class Ok(val items: List<Resolved>) : Plan()
        object Empty : Plan()
        object BadDate : Plan()
        /** All-explicit schedule, typed amounts don't sum to the total (by this many paisa). */
        data class Mismatch(val diffPaisa: Long) : Plan()
        /**
         * Typed amounts leave less than one paisa per blank row; [byPaisa] is how far they exceed
         * the total (0 when they don't). Never negative shares.
         */
        data class Over(val byPaisa: Long) : Plan()
    }

    /** `yyyy-MM-dd` check: shape + a real calendar date. */
    fun isIsoDate(s: String?): Boolean =
        s != null && s.matches(Regex("""^\d{4}-\d{2}-\d{2}$""")) && runCatching { LocalDate.parse(s) }.isSuccess

    /**
     * Resolve a schedule against [totalPaisa]. See the class doc for the strict / auto-fill split.
     * A schedule with no `null` amounts must sum **exactly** ([Plan.Mismatch] otherwise).
     */
    fun resolve(items: List<Draft>, totalPaisa: Long): Plan {
        if (items.isEmpty()) return Plan.Empty
        if (items.any { !isIsoDate(it.dueOn) }) return Plan.BadDate

        // Blank rows add 0 to the typed sum, so the remainder is everything still left for them.
        val explicit = items.sumOf { it.amountPaisa ?: 0L }
        val nulls = items.count { it.amountPaisa == null }
        val diff = totalPaisa - explicit

        if (nulls == 0) {
            // With nulls == 0 every amount is non-null, so `!!` cannot throw here.
            return if (diff == 0L) Plan.Ok(items.map { Resolved(it.dueOn, it.amountPaisa!!) })
            else Plan.Mismatch(diff)
        }
        // Fewer than one paisa per blank row, including a negative remainder. With a total of 100,
        // typed 98 and three blanks, the remainder is 2 < 3, giving Over(0). With typed 105 the
        // remainder is -5, giving Over(5).
        if (diff < nulls) return Plan.Over(byPaisa = (-diff).coerceAtLeast(0L))

        // Even split across the blanks; the leftover paisa go to the LAST blank row so rounding
        // never silently shifts between installments.
        var base = diff / nulls
        // This is the remainder of the even split. With 1000 paisa over three blanks the base is
        // 333, the leftover is 1, and the last blank gets 334.
        var leftover = diff - base * nulls
        var seen = 0
        return Plan.Ok(
            items.map { draft ->
                if (draft.amountPaisa != null) Resolved(draft.dueOn, draft.amountPaisa)
                else {
                    // Counts only blank rows, so `seen == nulls` marks the last blank, not the
                    // last row.
                    seen++
                    val extra = if (seen == nulls) leftover else 0L
                    // Cleared once it is spent, so no later row can pick it up again.
                    if (seen == nulls) leftover = 0L
                    Resolved(draft.dueOn, base + extra)
                }
            },
        )
    }

    /**
     * `principal × annualRate × elapsed days ÷ 365` in paisa, rounded half-up.
     * [bps] is the annual rate in **basis points** (8.00% = 800); 0 / negative, non-positive
     * principal, or a non-forward date span yields 0 — a loan without a rate owes no interest.
     */
    fun simpleInterest(principalPaisa: Long, bps: Int, fromIso: String, toIso: String?): Long {
        if (bps <= 0 || principalPaisa <= 0L || toIso == null) return 0L
        // An unparseable date on either end yields 0 rather than throwing.
        val days = runCatching {
            ChronoUnit.DAYS.between(LocalDate.parse(fromIso), LocalDate.parse(toIso))
        }.getOrNull() ?: return 0L
        // A same-day or reversed span owes nothing.
        if (days <= 0L) return 0L
        // principal × bps × days ÷ (10000 × 365), half-up. BigInteger so large principals
        // never overflow the numerator.
        val numerator = BigInteger.valueOf(principalPaisa) * BigInteger.valueOf(bps.toLong()) * BigInteger.valueOf(days)
        val denominator = BigInteger.valueOf(10_000L) * BigInteger.valueOf(365L)
        // Half-up is done as (2n + d) / 2d, which is exact for the positive values the guards
        // allow. For example, 100000 paisa at 800 bps for 365 days is 29,200,000,000 / 3,650,000 =
        // 8000 paisa.
        return ((numerator * BigInteger.valueOf(2L) + denominator) / (denominator * BigInteger.valueOf(2L))).toLong()
    }

    /** The latest due date across [dates] (ISO), for the confirm sheet's "last due"; null when none. */
    fun lastDue(dates: List<String>): String? = dates.filter { isIsoDate(it) }.maxOrNull()

    /**
     * Parse a user-typed annual rate ("8", "8.00", "७") into basis points. Accepts up to two
     * decimal places; blank → 0. Null when malformed or above 100%.
     */
    fun bpsFromPercent(input: String): Int? {
        // The pattern below matches only ASCII digits, so the input is converted first.
        val raw = Money.toAsciiDigits(input).trim().removeSuffix("%").trim()
        if (raw.isEmpty()) return 0
        // Allows up to three whole digits and up to two decimals, and also a bare trailing dot
        // such as "8.".
        if (!raw.matches(Regex("""^\d{1,3}(\.\d{0,2})?$"""))) return null
        val parts = raw.split('.')
        // Pads before taking two digits: "8.5" becomes "50" (850 bps) and "8." becomes "00" (800
        // bps).
        val fraction = (if (parts.size > 1) parts[1] else "") + "00"
        val bps = parts[0].toInt() * 100 + fraction.take(2).toInt()
        // "999" passes the pattern but is over 100%, so it is rejected here.
        return if (bps <= 10_000) bps else null
    }

    /** Render basis points back to a percent string with no trailing zero: 800 → "8", 825 → "8.25". */
    fun percentLabel(bps: Int): String {
        val whole = bps / 100
        val frac = abs(bps % 100)
        return when {
            frac == 0 -> whole.toString()
            // Drops the trailing zero: 850 gives "8.5".
            frac % 10 == 0 -> "$whole.${frac / 10}"
            else -> "$whole." + frac.toString().padStart(2, '0')
        }
    }

    /** Share of [partPaisa] in [totalPaisa], clamped to 0.0..1.0; guards a zero/negative total. */
    fun fraction(partPaisa: Long, totalPaisa: Long): Float =
        if (totalPaisa <= 0L) 0f else (partPaisa.toDouble() / totalPaisa).coerceIn(0.0, 1.0).toFloat()

    /** Days from [todayIso] to [dueIso]; negative = overdue. Null when either is unparseable. */
    fun daysUntil(dueIso: String, todayIso: String): Long? = runCatching {
        // Today comes first, so a past due date gives a negative count.
        ChronoUnit.DAYS.between(LocalDate.parse(todayIso), LocalDate.parse(dueIso))
    }.getOrNull()

    /** ISO `yyyy-MM-dd` advanced by [n] days; [iso] unchanged when it can't be parsed. */
    fun plusDays(iso: String, n: Long): String =
        runCatching { LocalDate.parse(iso).plusDays(n).toString() }.getOrDefault(iso)

    /** Up-to-2-char initials from a name or @reference, for the monogram avatar. */
    fun initials(name: String): String {
        val parts = name.trim().removePrefix("@").split(Regex("\\s+")).filter { it.isNotEmpty() }
        if (parts.isEmpty()) return "?"
        val first = parts.first().first()
        // A single word gives one initial: "@ram" gives "R".
        val last = if (parts.size > 1) parts.last().first().toString() else ""
        return (first.toString() + last).uppercase()
    }

    /**
     * Maps a notification [kind] / nullable [category] to `LOAN` or `LOAN_ACK`. A known explicit
     * `category` wins; otherwise an ack request/nudge kind maps to `LOAN_ACK`.
     */
    fun noticeCategory(kind: String?, category: String?): String = category?.takeIf { it == "LOAN_ACK" || it == "LOAN" }
        ?: when (kind) {
            "ack_request", "ack_nudge" -> "LOAN_ACK"
            else -> "LOAN"
        }

    /** A fresh UUID string to use as an acknowledge idempotency key. */
    fun newIdempotencyKey(): String = UUID.randomUUID().toString()

    /**
     * Classify a person box entry: blank → nothing to warn about; a `@ref` or a
     * 9-digit 5XXXXXXXX reference checks out as [Who.Counterparty]; anything else is treated as a
     * free-text name → [Who.Name] (a name is a perfectly valid typed entry — the flow never guesses).
     */
    fun classifyPerson(raw: String): Who {
        val v = Money.toAsciiDigits(raw).trim()
        if (v.isEmpty()) return Who.Blank
        // Checked before separators are stripped, so an @ref is kept exactly as typed.
        if (v.matches(Regex("""^@[A-Za-z0-9._-]{1,40}$"""))) return Who.Counterparty(v)
        val digits = v.replace(Regex("[\\s-]"), "")
        // Spaces and dashes are removed first: "512 345 678" becomes "512345678".
        if (digits.matches(Regex("""^5\d{8}$"""))) return Who.Counterparty(digits)
        // Names are capped at 80 characters.
        return Who.Name(v.take(80))
    }

    /** @see [classifyPerson]. */
    sealed class Who {
        object Blank : Who()
        data class Counterparty(val ref: String) : Who()
        data class Name(val name: String) : Who()
    }
}
