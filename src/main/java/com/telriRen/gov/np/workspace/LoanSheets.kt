package com.telriRen.gov.np.workspace

import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.telriRen.gov.np.core.nl
import java.time.LocalDate
import java.time.temporal.ChronoUnit

// Converts stored payment pairs into editable schedule rows, and turns
// editable schedule rows back into loan draft items, checking dates, amounts,
// instalment count and the total against the loan plan.
fun schedRowsFrom(items: List<Pair<String, Long?>>): SnapshotStateList<SchedRow> =
    mutableStateListOf<SchedRow>().also { rows ->
        items.forEach { (due, paisa) ->
            rows.add(SchedRow(amount = paisa?.let { Money.paisaToInput(it) } ?: "", due = due))
        }
    }

fun schedToItems(rows: List<SchedRow>, totalPaisa: Long?, minIso: String?): Pair<List<LoanDraftItem>?, String?> {
    if (rows.isEmpty()) return null to nl("Add at least one date.", "कम्तीमा एउटा मिति थप्नुहोस्।", "कम से कम एक तारीख जोड़ें।")
    val out = ArrayList<LoanDraftItem>()
    for (r in rows) {
        val d = r.due ?: return null to nl("Pick a date for every row.", "हरेक पङ्क्तिमा मिति छान्नुहोस्।", "हर पंक्ति के लिए तारीख चुनें।")
        // Plain string comparison orders dates correctly only while both are zero-padded
        // yyyy-MM-dd.
        if (minIso != null && d < minIso) return null to nl(
            "Due dates can't be before the loan date.",
            "तिर्ने मिति सापटी मितिभन्दा अघि हुन सक्दैन।",
            "देय तारीख उधार की तारीख से पहले नहीं हो सकती।"
        )
        val text = r.amount.trim()
        // A blank amount stays null so the plan can give it the remainder.
        val amt = if (text.isEmpty()) null else Money.parseAmount(text)
            ?: return null to nl("Check the amounts.", "रकम जाँच गर्नुहोस्।", "राशि जाँचें।")
        out.add(LoanDraftItem(d, amt))
    }
    // Checked after every row is read, so a bad row's message comes before the count limit.
    if (out.size > 60) return null to nl("At most 60 instalments.", "बढीमा ६० किस्ता।", "अधिकतम 60 किस्तें।")
    if (totalPaisa != null) {
        // Without a known total the sum is not checked; any plan other than Over or Mismatch
        // passes.
        when (LoanMath.resolve(out.map { LoanMath.Draft(it.dueOn, it.amountPaisa) }, totalPaisa)) {
            is LoanMath.Plan.Over -> return null to nl(
                "The amounts add up to more than ${lmoney(totalPaisa)}.",
                "रकमहरूको जोड ${lmoney(totalPaisa)} भन्दा बढी भयो।",
                "राशियों का जोड़ ${lmoney(totalPaisa)} से अधिक है।"
            )
            is LoanMath.Plan.Mismatch -> return null to nl(
                "The amounts must add up to ${lmoney(totalPaisa)}. Leave one blank to take the rest.",
                "रकमहरूको जोड ${lmoney(totalPaisa)} हुनुपर्छ। बाँकीका लागि एउटा खाली छोड्नुहोस्।",
                "राशियों का जोड़ ${lmoney(totalPaisa)} होना चाहिए। बाकी के लिए एक खाली छोड़ें।"
            )
            else -> {}
        }
    }
    return out to null
}

/**
 * Spread [n] dues evenly between the first and last date.
 */
fun genDueDates(first: String, last: String, n: Int): List<String> {
    if (n <= 0) return emptyList()
    // A last date not after the first, compared as strings, collapses to the first date alone.
    if (n == 1 || last <= first) return listOf(first)

    fun iso(value: LocalDate): String = "${value.year}-${value.month.value.toString().padStart(2, '0')}-${value.dayOfMonth.toString().padStart(2, '0')}"

    // An unparseable date also falls back to the first date alone.
    val firstDate = runCatching { LocalDate.parse(first) }.getOrNull() ?: return listOf(first)
    val lastDate = runCatching { LocalDate.parse(last) }.getOrNull() ?: return listOf(first)
    // Multiplying before dividing keeps the rounding to whole days per step, and the last index
    // always lands exactly on the last date. A 30-day span with n = 4 gives offsets 0, 10, 20 and
    // 30.
    return (0..<n).map { index -> iso(firstDate.plusDays(ChronoUnit.DAYS.between(firstDate, lastDate) * index / (n - 1))) }
}
