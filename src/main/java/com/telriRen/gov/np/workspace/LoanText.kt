/*
 * Maps loan tabs, loan statuses, instalment statuses, ledger entry kinds and day offsets to
 * display strings, each built by passing three fixed texts to nl. There is no state, so the
 * functions can be called in any order. Unknown codes in tab, status and ledgerKind fall back to
 * the raw code itself, while instalmentStatus labels any unknown value as due.
 */
package com.telriRen.gov.np.workspace

import com.telriRen.gov.np.core.nl

/** Localised labels for the lending & borrowing screens. */
object LoanText {
    fun title() = nl("Lending & borrowing", "सापटी लेनदेन", "उधार लेन-देन")
    fun lentHeader() = nl("Borrowed to", "सापटी दिएको", "उधार दिया")
    fun borrowedHeader() = nl("Borrowed from", "सापटी लिएको", "उधार लिया")
    /**
     * Recognised tab keys are "lent", "borrowed", "settled" and "written_off"; any other key is
     * shown unchanged.
     */
    fun tab(t: String) = when (t) {
        "lent" -> nl("Lent", "दिएको", "दिया")
        "borrowed" -> nl("Borrowed", "लिएको", "लिया")
        "settled" -> nl("Settled", "चुक्ता", "चुकता")
        "written_off" -> nl("Written off", "मिनाहा", "माफ़")
        else -> t
    }

    fun status(s: String) = when (s) {
        "acknowledged" -> nl("Acknowledged", "स्वीकार गरिएको", "स्वीकार किया गया")
        "pending_ack" -> nl("Pending acknowledgement", "स्वीकृति बाँकी", "स्वीकृति लंबित")
        "disputed" -> nl("Disputed", "विवादित", "विवादित")
        "overdue" -> nl("Overdue", "म्याद नाघेको", "अतिदेय")
        "partially_repaid" -> nl("Partially repaid", "आंशिक तिरिएको", "आंशिक चुकाया")
        "repaid" -> nl("Repaid", "चुक्ता भयो", "चुकता हुआ")
        "written_off" -> nl("Written off", "मिनाहा गरिएको", "माफ़ किया गया")
        "bad_debt" -> nl("Bad debt", "डुबेको ऋण", "डूबा हुआ कर्ज़")
        else -> s
    }

    /**
     * There is no pass-through here: any status other than paid, partial or overdue, including an
     * empty string, is labelled Due.
     */
    fun instalmentStatus(s: String) = when (s) {
        "paid" -> nl("Paid", "तिरियो", "चुकाया")
        "partial" -> nl("Part paid", "आंशिक", "आंशिक")
        "overdue" -> nl("Overdue", "म्याद नाघेको", "अतिदेय")
        else -> nl("Due", "बाँकी", "देय")
    }

    fun ledgerKind(k: String) = when (k) {
        "loan" -> nl("Loan", "सापटी", "उधार")
        "repayment" -> nl("Repayment", "भुक्तानी", "भुगतान")
        "pending_repayment" -> nl("Repayment (awaiting confirmation)", "भुक्तानी (पुष्टि बाँकी)", "भुगतान (पुष्टि लंबित)")
        "write_off" -> nl("Written off", "मिनाहा", "माफ़")
        "bad_debt" -> nl("Bad debt", "डुबेको ऋण", "डूबा हुआ कर्ज़")
        "interest" -> nl("Interest", "ब्याज", "ब्याज")
        else -> k
    }

    /**
     * Only the exact string "them" picks the third-person label; any other value, including an
     * empty or differently cased one, yields the "you" label.
     */
    fun by(b: String) = if (b == "them") nl("them", "उहाँ", "उन्होंने") else nl("you", "तपाईं", "आप")
    fun youLent() = nl("You lent", "तपाईंले दिनुभयो", "आपने दिया")
    fun youBorrowed() = nl("You borrowed", "तपाईंले लिनुभयो", "आपने लिया")
    fun leftToGet() = nl("left to get back", "फिर्ता आउन बाँकी", "वापस मिलना बाकी")
    fun leftToPay() = nl("left to pay", "तिर्न बाँकी", "चुकाना बाकी")
    /**
     * d is the day offset to the due date, positive for the future and negative for overdue; for
     * example d = 3 gives "in 3 days" via lnum(3), and d = -4 falls to the else branch and shows
     * lnum(4) days overdue.
     */
    fun days(d: Long): String = when {
        d == 0L -> nl("due today", "आज तिर्नुपर्ने", "आज देय")
        d == 1L -> nl("tomorrow", "भोलि", "कल")
        d > 1L -> nl("in ${lnum(d)} days", "${lnum(d)} दिनमा", "${lnum(d)} दिन में")
        // -1 gets its own fixed singular wording; the else branch below negates d so the count it
        // shows is positive.
        d == -1L -> nl("1 day overdue", "१ दिन नाघ्यो", "1 दिन अतिदेय")
        else -> nl("${lnum(-d)} days overdue", "${lnum(-d)} दिन नाघ्यो", "${lnum(-d)} दिन अतिदेय")
    }
}
