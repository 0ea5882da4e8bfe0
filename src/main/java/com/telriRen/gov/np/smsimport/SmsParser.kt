/*
 * Turns one incoming bank or wallet SMS into either a parsed transaction or an ignore reason,
 * using only string and regex work. parse drives the flow. matchSender resolves the sender against
 * the sender table and any custom senders, and normalizeBody folds digits and whitespace. Keyword
 * gates then drop OTP, failed, request, loan-offer and promo messages, and the remaining steps
 * pull the amount, balance, direction, account digits, reference, date, merchant, kind and
 * category from the same lowercased or case-kept text. Keyword lookups go through kwPos, which
 * puts word boundaries around ASCII keywords and uses plain substring search for Devanagari ones.
 * Boundary regexes are cached in a map shared by all callers, and BS-year dates are converted
 * through a year table built when the object initializes.
 */
package com.telriRen.gov.np.smsimport

import java.security.MessageDigest
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset

/**
 * On-device parser for bank/wallet SMS. A message yields a transaction only
 * when its sender matches a known institution, it passes the OTP, failure,
 * request, loan-offer and promo gates, and it carries both an amount and a
 * debit/credit signal. Everything else is ignored with a reason.
 */
object SmsParser {

    // ── Hard keyword gates ────────────────────────────────────────────────
    private val COMPLETED_ASCII = listOf(
        "debited", "credited", "withdrawn", "deposited", "received",
        "paid", "transferred", "deducted", "spent", "sent",
        "refunded", "loaded",
    )
    /**
     * Devanagari keywords are matched by plain substring search in kwPos, without the word
     * boundaries the ASCII lists get.
     */
    private val COMPLETED_NE = listOf(
        "डेबिट", "क्रेडिट", "भुक्तानी", "जम्मा", "प्राप्त",
    )
    /**
     * A hit here ignores the message only when no completed-transaction keyword is also present.
     */
    private val OTP_ASCII =
        listOf("otp", "one time password", "one-time password", "verification code", "security code")
    private val OTP_NE = listOf("ओटिपी")
    /**
     * Unlike the OTP gate, any hit here ignores the message even if a completed keyword is also
     * present.
     */
    private val FAILED_ASCII = listOf(
        "failed", "unsuccessful", "declined", "insufficient",
        "rejected", "unable", "could not be", "not successful",
    )
    private val FAILED_NE = listOf("असफल")
    /**
     * The request gate also applies whether or not a completed keyword is present.
     */
    private val REQUEST_ASCII =
        listOf("requested", "payment request", "request money")
    /**
     * Consulted only when the message has no completed keyword and contains the whole word "loan".
     */
    private val LOAN_OFFER_ASCII = listOf(
        "offer", "eligible", "apply", "pre-approved", "approved",
        "avail", "instant", "upto", "emi",
    )
    /**
     * Whole-word matches; a completed keyword anywhere in the message switches this gate off.
     */
    private val PROMO_ASCII = listOf(
        "offer", "apply now", "pre-approved", "preapproved", "eligible", "limited time",
        "click", "hurry", "congratulations", "discount", "win",
        "lucky", "register now", "download",
    )
    // Matched with a plain contains, not a keyword search.
    private val PROMO_PLAIN = listOf("http", "www.", "bit.ly", "% off", "t&c")

    // ── Direction signal: earliest-position wins ──────────────────────────
    private val T1_DEBIT = listOf(
        "debited", "withdrawn", "paid", "spent", "deducted", "sent", "transferred to",
    )
    /**
     * Tier-1 lists hold explicit verbs, and their earliest hit decides direction; the tier-2 lists
     * are consulted only when no tier-1 word appears at all.
     */
    private val T1_CREDIT = listOf("credited", "deposited", "received", "refunded", "loaded")
    private val T1_DEBIT_NE = listOf("डेबिट", "खर्च", "भुक्तानी", "कट्टा", "निकासी", "पठाइयो")
    private val T1_CREDIT_NE = listOf("क्रेडिट", "जम्मा", "प्राप्त")
    /**
     * Tier-2 entries are regex fragments passed with isRegex = true, so "(?! card)" keeps "debit
     * card" from counting as a debit signal, and "dr"/"cr" match only as whole words.
     */
    private val T2_DEBIT = listOf(
        "debit(?! card)", "dr", "withdrawal", "purchase",
        "payment", "recharge", "topup", "top-up", "used",
        "from (?:your )?(?:a/c|ac|account)",
    )
    private val T2_CREDIT = listOf(
        "credit(?! card)", "cr", "deposit", "refund", "cashback", "reversed",
        "to (?:your )?(?:a/c|ac|account)",
    )
    // Transfers between a person's own accounts/wallet top-ups: no expense.
    private val TRANSFER_ASCII =
        listOf("fund transfer", "own account", "self transfer", "wallet load", "loaded", "load fund")

    // ── Shared extraction patterns ────────────────────────────────────────
    private val BAL_RE = Regex("(?<![a-z])(?:bal|balance|avl|avail|available)(?![a-z])")
    /**
     * Matched by substring inside the look-back window of at most 30 characters before an amount.
     */
    private val BAL_NE = listOf("मौज्दात", "ब्यालेन्स", "बाँकी")
    private val WS = Regex("\\s+")
    /**
     * Runs on lowercased text and captures digits with optional comma groups and up to two
     * decimals after a currency prefix, e.g. "rs. 1,250.50" captures "1,250.50"; the trailing
     * (?![0-9]) stops a match from ending mid-number.
     */
    private val AMT_PREFIX = Regex(
        "(?<![a-z])(?:npr|nrs|rs|रु)\\.?\\s?([0-9]+(?:,[0-9]+)*(?:\\.[0-9]{1,2})?)(?![0-9])",
    )
    /**
     * Fallback used only when there is no prefix match: a number followed by a currency word, with
     * a lookbehind that keeps it from starting inside a longer number.
     */
    private val AMT_SUFFIX = Regex(
        "(?<![0-9,.])([0-9]+(?:,[0-9]+)*(?:\\.[0-9]{1,2})?)\\s?" +
            "(?:npr|rupees|रुपैयाँ|रुपैया)",
    )
    /**
     * The capture may begin with mask characters but must end with at least three digits, e.g.
     * "a/c no. xxxx1234" captures "xxxx1234".
     */
    private val ACCT = Regex(
        "(?<![a-z])(?:a/c|account|acct|acc|ac|card|खाता)" +
            "(?:\\s*(?:no|number|num|नं|नम्बर)\\.?)?" +
            "\\s*[:#\\-]?\\s*(?:ending(?:\\s+(?:with|in))?\\s*)?([0-9x*#]*[0-9]{3,})",
    )
    /**
     * Applied to the account capture to keep only its final digit run before takeLast(4).
     */
    private val TRAILING_DIGITS = Regex("[0-9]+$")
    // txn/ref id; [findReference] keeps the first capture that contains a digit.
    private val REF = Regex(
        "(?<![a-z])(?:reference|ref|txn ?id|transaction ?id|trace ?(?:no|id)?|rrn|stan|txn ?no|txn)" +
            "\\.?\\s*(?:no\\.?|number|id)?\\s*[:#\\-]?\\s*" +
            "([a-z0-9][a-z0-9\\-]{3,29})(?![a-z0-9\\-])",
        RegexOption.IGNORE_CASE,
    )
    // Date candidates; each is checked by [findDate]'s accept before it is used.
    private val D1 = Regex("(?<![0-9])([0-9]{4})[-/.]([0-9]{1,2})[-/.]([0-9]{1,2})(?![0-9])")
    /**
     * Day first, then month; a two-digit year becomes 20yy in accept.
     */
    private val D2 = Regex("(?<![0-9])([0-9]{1,2})[-/.]([0-9]{1,2})[-/.]([0-9]{4}|[0-9]{2})(?![0-9])")
    /**
     * Day, month name, year, e.g. "05-apr-2024" or "5 april, 24"; the group keeps the three-letter
     * stem and skips any further letters.
     */
    private val D3 = Regex("(?<![0-9])([0-9]{1,2})[- ]?(jan|feb|mar|apr|may|jun|jul|aug|sep|oct|nov|dec)[a-z]*[-, ]*([0-9]{4}|[0-9]{2})(?![0-9])")
    /**
     * Month name first, e.g. "apr 5th, 2024"; only a four-digit year is accepted here.
     */
    private val D4 = Regex("(?<![a-z])(jan|feb|mar|apr|may|jun|jul|aug|sep|oct|nov|dec)[a-z]*\\.?\\s*([0-9]{1,2})(?:st|nd|rd|th)?,?\\s*([0-9]{4})(?![0-9])")
    /**
     * Index + 1 turns a month stem captured by D3 or D4 into 1..12.
     */
    private val MONTHS = listOf("jan", "feb", "mar", "apr", "may", "jun", "jul", "aug", "sep", "oct", "nov", "dec")

    // ── Merchant patterns ─────────────────────────────────────────────────
    private const val TERM = "(?=\\s+(?:on|dated|date|ref|reference|via|using|with|avl|avail" +
        "|bal|balance|is|has|was|txn|trace|rrn|from|to|for|at|by|and|in|remarks|rmk|thru" +
        "|through|successful|successfully)(?![a-z])" +
        "|\\s*[.,;:|(।]|\\s+[0-9]{1,2}[-/][0-9]|\\s*$)"
    /**
     * TERM is a lookahead that ends a name before a connector word, punctuation including the
     * danda, a date-like digit run, or the end of text. NAME is lazy, so each pattern takes the
     * shortest 2 to 60 character run that reaches such a stop.
     */
    private const val NAME = "([A-Za-z\\u0900-\\u097F][A-Za-z0-9&'_/\\- \\u0900-\\u097F\\u200C\\u200D]{1,59}?)"
    /**
     * Merchant patterns run on case-kept text with IGNORE_CASE, so cleanMerchant still sees the
     * original capitals.
     */
    private val M_AT = Regex("(?:(?<![a-z])at|@)\\s+$NAME$TERM", RegexOption.IGNORE_CASE)
    /**
     * Accepts an optional qualifier word, then an optional "at", "to", "-" or ":" before the name.
     */
    private val M_QR = Regex(
        "(?<![a-z])(?:fonepay|qr|pos)(?:\\s+(?:payment|pmt|purchase|txn|transaction|merchant|भुक्तानी))?" +
            "\\s*(?:(?:at|to)(?![a-z])|-|:)?\\s*$NAME$TERM",
        RegexOption.IGNORE_CASE,
    )
    /**
     * Only one of M_DEBIT and M_CREDIT is tried, chosen by the parsed direction.
     */
    private val M_DEBIT =
        Regex("(?<![a-z])(?:towards|to|for|merchant)\\s+$NAME$TERM", RegexOption.IGNORE_CASE)
    private val M_CREDIT = Regex("(?<![a-z])(?:from|by|sender)\\s+$NAME$TERM", RegexOption.IGNORE_CASE)
    // `(?![a-z])` keeps the keyword from matching the start of a longer word.
    private val M_REMARK = Regex(
        "(?<![a-z])(?:remarks|remark|rmks|rmk|narration|description|desc|details|purpose|विवरण)" +
            "(?![a-z])\\s*[:\\-]?\\s*$NAME$TERM",
        RegexOption.IGNORE_CASE,
    )
    /**
     * Matches whole tokens with two or more mask characters, like "XXXX1234" or "**56", which
     * cleanMerchant drops.
     */
    private val MASKED_TOKEN = Regex("[0-9x*#]*[x*#]{2,}[0-9x*#]*", RegexOption.IGNORE_CASE)
    /**
     * Removed repeatedly from the end of a name, so "Store Payment Successful" becomes "Store".
     */
    private val TRAILING_DROP = setOf(
        "payment", "purchase", "pmt", "txn", "transaction", "successful",
        "successfully", "success", "done", "completed",
    )
    /**
     * A name whose first word is in this set is rejected, and findMerchant then keeps searching
     * later offsets and patterns.
     */
    private val STOP_FIRST = setOf(
        "your", "you", "a", "the", "an", "this", "it", "account", "acct", "wallet", "mobile",
        "a/c", "ac", "rs", "npr", "successful", "success", "payment", "txn", "transaction", "ref",
        "reference", "id", "with", "dated", "date", "balance", "bal", "avl", "card", "number", "no",
        "our", "my", "customer", "self", "own", "linked", "bank", "atm", "qr", "pos", "fonepay",
        "esewa", "khalti", "imepay", "connectips", "ips", "cips", "rtgs", "neft", "mbanking",
        "ebanking", "cash", "cheque",
    )

    // BS year → (AD date of its first day, month lengths). Each year starts
    // the day after the previous one ends.
    private val BS: Map<Int, Pair<LocalDate, IntArray>> = run {
        // linkedMapOf keeps ascending year order, which the chaining loop below relies on; each
        // array holds that year's twelve month lengths in days.
        val table = linkedMapOf(
            2079 to intArrayOf(31, 31, 32, 31, 31, 31, 30, 29, 30, 29, 30, 30),
            2080 to intArrayOf(31, 32, 31, 32, 31, 30, 30, 30, 29, 29, 30, 30),
            2081 to intArrayOf(31, 32, 31, 32, 31, 30, 30, 30, 29, 30, 29, 31),
            2082 to intArrayOf(31, 31, 32, 31, 31, 31, 30, 29, 30, 29, 30, 30),
            2083 to intArrayOf(31, 31, 32, 31, 31, 30, 30, 30, 29, 30, 30, 30),
            2084 to intArrayOf(31, 31, 32, 31, 31, 30, 30, 30, 29, 30, 30, 30),
        )
        // First AD day of the first table year; every later year start is derived from it, so
        // changing it shifts every converted date.
        var c = LocalDate.of(2022, 4, 14)
        HashMap<Int, Pair<LocalDate, IntArray>>().apply {
            for ((y, days) in table) {
                put(y, c to days)
                // The next year starts after this year's total days, e.g. 2079's months sum to
                // 365, so 2080 starts on 2023-04-14.
                c = c.plusDays(days.sum().toLong())
            }
        }
    }

    /**
     * Shared by every caller of this singleton; the synchronized block below guards the HashMap
     * when parses run on several threads.
     */
    private val wordCache = HashMap<String, Regex>()
    private fun wordRe(fragment: String): Regex = synchronized(wordCache) {
        wordCache.getOrPut(fragment) {
            // Letters and digits both count as word characters, so "paid" does not match inside
            // "prepaid" and "cr" does not match in "cr123".
            Regex("(?<![a-z0-9])" + fragment + "(?![a-z0-9])")
        }
    }

    private fun isAscii(s: String) = s.all { it.code < 0x80 }

    private fun kwPos(lower: String, kw: String, isRegex: Boolean = false): Int =
        if (isAscii(kw)) {
            // ASCII keywords are escaped unless isRegex is set, then matched with boundaries,
            // while other keywords use indexOf; returns the start index of the first hit, or -1.
            wordRe(if (isRegex) kw else Regex.escape(kw)).find(lower)?.range?.first ?: -1
        } else lower.indexOf(kw)

    private fun hasAny(lower: String, kws: List<String>) = kws.any { kwPos(lower, it) >= 0 }

    // ── Sender normalization ──────────────────────────────────────────────
    fun normalizeSender(s: String): String {
        val up = s.trim().uppercase()
        // Strips a leading two-letter prefix and dash before filtering, e.g. " ab-Foo Bank "
        // becomes "FOOBANK".
        val core = Regex("^[A-Z]{2}-(.+)$").find(up)?.groupValues?.get(1) ?: up
        return buildString { for (c in core) if (c in 'A'..'Z' || c in '0'..'9') append(c) }
    }

    /** Match the sender id against the trusted table. An alias matches the
     *  normalized sender exactly or, when at least 4 characters long, as its
     *  prefix. Returns (institution id, name) or null. */
    fun matchSender(
        sender: String,
        table: SmsSenderTable,
        custom: List<CustomSender> = emptyList(),
    ): Pair<String, String>? {
        val norm = normalizeSender(sender)
        if (norm.isEmpty()) return null
        // Custom senders are checked first and, when equal after normalization, win over the table
        // with the fixed id "custom".
        custom.firstOrNull { normalizeSender(it.sender) == norm }
            ?.let { return "custom" to it.name }
        // A sender with any letter is matched only against aliases; only all-digit senders reach
        // the shortcode branch.
        val alphabetic = norm.any { it in 'A'..'Z' }
        if (alphabetic) {
            for (inst in table.institutions) {
                for (cand in inst.aliases) {
                    val c = normalizeSender(cand)
                    if (c.isEmpty()) continue
                    // Prefix matching lets alias "ABCD" accept "ABCDALRT", while an alias of three
                    // characters must match exactly. The first institution in table order wins.
                    if (norm == c || (c.length >= 4 && norm.startsWith(c))) {
                        return inst.id to inst.name
                    }
                }
            }
            return null
        }
        // All-digit sender: only short codes, matched exactly.
        if (norm.length >= 7) return null
        // Numeric senders of seven or more digits have already returned null; shorter ones need an
        // exact normalized shortcode.
        for (inst in table.institutions) {
            if (inst.shortcodes.any { normalizeSender(it) == norm }) return inst.id to inst.name
        }
        return null
    }

    // ── Normalization / identity ──────────────────────────────────────────
    fun normalizeBody(body: String): String {
        // Devanagari digits fold to ASCII digits.
        val folded = buildString(body.length) {
            // Maps U+0966..U+096F to '0'..'9' by offset, so "रु १,२००" later parses like "रु
            // 1,200".
            for (ch in body) append((if (ch.code in 0x0966..0x096F) ch.code - 0x0966 + '0'.code else ch.code).toChar())
        }
        // Every whitespace run becomes one space and edge spaces are trimmed, so keyword and regex
        // patterns can assume single spaces.
        return folded.replace(WS, " ").trim(*charArrayOf(' '))
    }

    /** Dedupe/identity key: SHA-256 over sender, body and receive time. */
    fun hash(sender: String, body: String, receivedMs: Long): String {
        val md = MessageDigest.getInstance("SHA-256")
        // Uses the raw sender and body rather than normalized forms, so the same text received at
        // another millisecond gets a different key; output is 64 lowercase hex characters.
        val digest = md.digest("$sender\n$body\n$receivedMs".toByteArray())
        return digest.joinToString("") { "%02x".format(it) }
    }

    /**
     * Calendar date at the fixed offset UTC+05:45, whatever the device time zone is.
     */
    fun nepalDate(ms: Long): LocalDate =
        Instant.ofEpochMilli(ms).atOffset(ZoneOffset.ofHoursMinutes(5, 45)).toLocalDate()

    // ── Main parse ────────────────────────────────────────────────────────
    fun parse(
        sender: String,
        body: String,
        receivedMs: Long,
        table: SmsSenderTable,
        custom: List<CustomSender> = emptyList(),
    ): SmsParseResult {
        val inst = matchSender(sender, table, custom)
            ?: return SmsParseResult.Ignored("unknown_sender")
        val txt = normalizeBody(body)
        val lower = txt.lowercase()

        // Computed once because the OTP, loan and promo gates are all waived when a completed word
        // is present.
        val completed = hasAny(lower, COMPLETED_ASCII) || hasAny(lower, COMPLETED_NE)

        // Gates that reject messages that are not completed transactions.
        if ((hasAny(lower, OTP_ASCII) || hasAny(lower, OTP_NE)) && !completed)
            return SmsParseResult.Ignored("otp")
        if (hasAny(lower, FAILED_ASCII) || hasAny(lower, FAILED_NE))
            return SmsParseResult.Ignored("failed")
        if (hasAny(lower, REQUEST_ASCII)) return SmsParseResult.Ignored("request")
        if (!completed && kwPos(lower, "loan") >= 0 && hasAny(lower, LOAN_OFFER_ASCII))
            return SmsParseResult.Ignored("loan_offer")
        if (!completed && (hasAny(lower, PROMO_ASCII) || PROMO_PLAIN.any { lower.contains(it) }))
            return SmsParseResult.Ignored("promo")

        // Amount + balance: an amount preceded by a balance keyword is the balance.
        val scan = AMT_PREFIX.findAll(lower).toList().ifEmpty { AMT_SUFFIX.findAll(lower).toList() }
        var amountPaisa: Long? = null
        var balancePaisa: Long? = null
        var cursorEnd = 0
        for (m in scan) {
            val start = m.range.first
            // The window looks back at most 30 characters but never past the end of the previous
            // match, so a balance word before one amount cannot mark the next. In "rs 500 debited.
            // avl bal rs 1,200.50", the first match gets an empty window and becomes amount 50000.
            // The second sees " debited. avl bal " and becomes balance 120050.
            val winStart = maxOf(cursorEnd, start - 30).coerceAtMost(start)
            val preWindow = lower.substring(winStart, start)
            val isBal = BAL_RE.containsMatchIn(preWindow) || BAL_NE.any { preWindow.contains(it) }
            val cents = paisa(m.groupValues[1])
            // The cursor advances even when the value is then skipped as zero or unparsable.
            cursorEnd = m.range.last + 1
            if (cents == null || cents <= 0L) continue
            if (isBal) {
                if (balancePaisa == null) balancePaisa = cents
                continue
            }
            // Only the first non-balance amount and the first balance are kept; later ones are
            // ignored.
            if (amountPaisa == null) amountPaisa = cents
        }
        // A message with no positive non-balance amount is ignored, even if a balance was found.
        val amountPaisaFinal = amountPaisa ?: return SmsParseResult.Ignored("no_amount")

        val direction = direction(lower) ?: return SmsParseResult.Ignored("no_direction")

        val accountLast4 =
            ACCT.find(lower)?.let { TRAILING_DIGITS.find(it.groupValues[1])?.value }?.takeLast(4)

        // Runs on case-kept text, so the reference keeps its original letters.
        val reference = findReference(txt)

        val received = nepalDate(receivedMs)
        // Falls back to the receive date when no date in the text falls inside findDate's window.
        val txnDate = findDate(lower, received) ?: received

        val rawMerchant = findMerchant(txt, direction)
        // The ATM label is used only when no merchant pattern produced a name.
        val merchant = rawMerchant ?: if (kwPos(lower, "atm") >= 0) "ATM" else null
        val kind = when {
            // Transfer words override direction, so a credited message containing "loaded" is a
            // transfer, not income.
            hasAny(lower, TRANSFER_ASCII) -> "transfer"
            direction == "debit" -> "expense"
            else -> "income"
        }
        val category = category(merchant, lower, direction, kind, table.categoryHints)

        return SmsParseResult.Parsed(
            ParsedSms(
                amountPaisa = amountPaisaFinal,
                direction = direction, date = txnDate.toString(),
                merchant = merchant, bank = inst.second,
                institutionId = inst.first, last4 = accountLast4,
                reference = reference, balancePaisa = balancePaisa,
                kind = kind, category = category,
                hash = hash(sender, body, receivedMs),
            ),
        )
    }

    private fun paisa(raw: String): Long? {
        val parts = raw.replace(",", "").split(".")
        // More than 13 integer digits is rejected, which keeps whole * 100 within Long range.
        if (parts[0].length > 13) return null
        val whole = parts[0].toLongOrNull() ?: return null
        // The fraction is padded to paisa, e.g. "1,200.5" gives 1200 * 100 + 50 = 120050; a
        // missing fraction adds 0.
        val frac = parts.getOrNull(1)?.padEnd(2, '0')?.toLongOrNull() ?: 0L
        return whole * 100 + frac
    }

    private fun direction(lower: String): String? {
        fun earliest(ascii: List<String>, ne: List<String>, isRegex: Boolean): Int {
            var best = -1
            for (k in ascii) kwPos(lower, k, isRegex).let { if (it >= 0 && (best < 0 || it < best)) best = it }
            for (k in ne) lower.indexOf(k).let { if (it >= 0 && (best < 0 || it < best)) best = it }
            return best
        }
        // Tier 1 decides whenever either side has a hit, and tier 2 is reached only when both
        // positions are -1. E.g. "rs 100 received from X, paid" is credit because "received" comes
        // first.
        pick(earliest(T1_DEBIT, T1_DEBIT_NE, false), earliest(T1_CREDIT, T1_CREDIT_NE, false))?.let { return it }
        return pick(earliest(T2_DEBIT, emptyList(), true), earliest(T2_CREDIT, emptyList(), true))
    }

    private fun pick(d: Int, c: Int): String? = when {
        d < 0 && c < 0 -> null
        c < 0 -> "debit"
        d < 0 -> "credit"
        // A tie, with both sides first hitting at the same index, goes to debit.
        d <= c -> "debit"
        else -> "credit"
    }

    // Tries REF at successive offsets until a capture contains a digit.
    private fun findReference(norm: String): String? {
        var from = 0
        while (from <= norm.length) {
            val m = REF.find(norm, from) ?: return null
            val v = m.groupValues[1]
            if (v.any { it in '0'..'9' }) return v
            // Restarting one past the match start lets a later keyword be tried, e.g. "Ref ABCDEF
            // Txn 9876543" yields "9876543". find returns null once no match remains, which ends
            // the loop.
            from = m.range.first + 1
        }
        return null
    }

    private fun findDate(lower: String, received: LocalDate): LocalDate? {
        // Accepted dates lie from 400 days before the receive date through one day after it; other
        // candidates are skipped as non-dates.
        val lo = received.minusDays(400)
        val hi = received.plusDays(1)
        fun accept(y: Int, mo: Int, d: Int): LocalDate? {
            // Two-digit years become 20yy, so with the range check below any year from 2070 to
            // 2099, including a two-digit 70 to 99, is read as BS and converted through bsToAd.
            val cand = if (y < 100) y + 2000 else y
            val date = if (cand in 2070..2099) bsToAd(cand, mo, d)
            else runCatching { LocalDate.of(cand, mo, d) }.getOrNull()
            return date?.takeIf { !it.isBefore(lo) && !it.isAfter(hi) }
        }
        // Patterns run in a fixed order and the first candidate that passes accept wins. E.g. with
        // a receive date of 2024-05-10, "on 05/04/2024" matches D2 as day 5, month 4, giving
        // 2024-04-05.
        for (m in D1.findAll(lower))
            accept(m.groupValues[1].toInt(), m.groupValues[2].toInt(), m.groupValues[3].toInt())?.let { return it }
        for (m in D2.findAll(lower))
            accept(m.groupValues[3].toInt(), m.groupValues[2].toInt(), m.groupValues[1].toInt())?.let { return it }
        for (m in D3.findAll(lower)) {
            val mo = MONTHS.indexOf(m.groupValues[2]) + 1
            accept(m.groupValues[3].toInt(), mo, m.groupValues[1].toInt())?.let { return it }
        }
        for (m in D4.findAll(lower)) {
            val mo = MONTHS.indexOf(m.groupValues[1]) + 1
            accept(m.groupValues[3].toInt(), mo, m.groupValues[2].toInt())?.let { return it }
        }
        return null
    }

    fun bsToAd(y: Int, m: Int, d: Int): LocalDate? {
        // Years outside the table, and months or days outside that year's lengths, return null.
        val (start, days) = BS[y] ?: return null
        if (m !in 1..12 || d < 1 || d > days[m - 1]) return null
        var out = start
        // Adds the lengths of the preceding months, then d - 1 days; e.g. bsToAd(2079, 2, 1) is
        // 2022-04-14 plus 31 days, which is 2022-05-15.
        for (i in 0 until m - 1) out = out.plusDays(days[i].toLong())
        return out.plusDays((d - 1).toLong())
    }

    private fun findMerchant(norm: String, direction: String): String? {
        // List order sets priority: an "at" or "@" name beats a QR/POS name, which beats a to/from
        // name, which beats a remark.
        val patterns = listOf(M_AT, M_QR, if (direction == "debit") M_DEBIT else M_CREDIT, M_REMARK)
        for (p in patterns) {
            var from = 0
            while (from <= norm.length) {
                val m = p.find(norm, from) ?: break
                // A rejected capture does not end the pattern; the search resumes one past its
                // start.
                cleanMerchant(m.groupValues[1])?.let { return it }
                from = m.range.first + 1
            }
        }
        return null
    }

    fun cleanMerchant(raw: String): String? {
        val tokens = raw.split(*charArrayOf(' '))
            .filter { it.isNotEmpty() && !MASKED_TOKEN.matches(it) }
        var list = tokens.joinToString(" ").trim(*charArrayOf(' ')).split(*charArrayOf(' ')).filter { it.isNotEmpty() }
        while (list.isNotEmpty() && list.last().lowercase() in TRAILING_DROP) list = list.dropLast(1)
        val name = list.joinToString(" ").trim(*charArrayOf(' '))
        // Rejects names shorter than two characters or with no Latin or Devanagari letter, such as
        // a leftover "12-34".
        if (name.length < 2) return null
        if (name.none { it in 'A'..'Z' || it in 'a'..'z' || it in '\u0900'..'\u097F' }) return null
        val first = name.split(*charArrayOf(' ')).first().lowercase()
        if (first in STOP_FIRST) return null
        val hasUpper = name.any { it in 'A'..'Z' }
        val hasLower = name.any { it in 'a'..'z' }
        // All-caps names are recased word by word; short words stay as they are.
        val cased = if (hasUpper && !hasLower)
            // Words over three characters are title-cased, so "CITY GROCERY STORE" becomes "City
            // Grocery Store" and "ABC MART" becomes "ABC Mart".
            name.split(*charArrayOf(' ')).joinToString(" ") { w ->
                if (w.length > 3) w[0] + w.substring(1).lowercase() else w
            }
        else name
        // Caps the result at 40 characters, then trims any space the cut leaves at the end.
        return if (cased.length > 40) cased.substring(0, 40).trim(*charArrayOf(' ')) else cased
    }

    private fun category(
        merchant: String?,
        lower: String,
        direction: String,
        kind: String,
        hints: List<SmsCategoryHint>,
    ): String {
        // Transfers always get "other", whatever the hints say.
        if (kind == "transfer") return "other"
        if (merchant != null) {
            val mLower = merchant.lowercase()
            // Hints are tried in list order against the merchant first, so a merchant hit outranks
            // any body hit. Keywords are lowercased and, when ASCII, matched with word boundaries.
            val hit = hints.firstOrNull { h ->
                categoryOk(direction, h) && h.keywords.any { kwPos(mLower, it.lowercase()) >= 0 }
            }
            if (hit != null) return hit.category
        }
        // Falls back to the whole message body, then to "other".
        return hints.firstOrNull { h ->
            categoryOk(direction, h) && h.keywords.any { kwPos(lower, it.lowercase()) >= 0 }
        }?.category ?: "other"
    }

    /**
     * A hint of kind "both" fits either direction; "expense" fits only debit and "income" only
     * credit.
     */
    private fun categoryOk(direction: String, h: SmsCategoryHint) =
        h.kind == "both" || (h.kind == "expense" && direction == "debit") ||
            (h.kind == "income" && direction == "credit")
}
