/*
 * Validates a new-loan form held in Compose state and, if it passes, creates the loan through
 * LoansApi on the given coroutine scope. The small private readers and setters wrap each
 * MutableState access. newLoanSheetSubmit clears the error and then checks the amount, interest,
 * counterparty and repayment plan in that order, stopping at the first failure with a message in
 * three languages built by nl. Once every check passes, it sets busy, launches the create call and
 * hands the new Loan to onCreated. Server error codes are turned into messages, and busy is
 * cleared in finally.
 */
package com.telriRen.gov.np.workspace

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.telriRen.gov.np.core.nl
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// region ---- State readers / writers used by the loan sheet ----------------
private fun readDirection(s: MutableState<String>) = s.value
private fun readPersonName(s: MutableState<String>) = s.value
private fun readPerson(s: MutableState<LoanPerson?>) = s.value
private fun readPersons(s: MutableState<List<LoanPerson>>) = s.value
private fun readField48(s: MutableState<String>) = s.value
private fun readLentOn(s: MutableState<String>) = s.value
private fun readNote(s: MutableState<String>) = s.value
private fun readFlag57(s: MutableState<Boolean>) = s.value
private fun setFlag58(s: MutableState<Boolean>, v: Boolean) { s.value = v }
private fun readField60(s: MutableState<String>) = s.value
private fun readMode(s: MutableState<String>) = s.value
private fun readDueDate(s: MutableState<String?>) = s.value
private fun readField70(s: MutableState<String>) = s.value
private fun readBusy(s: MutableState<Boolean>) = s.value
private fun setBusy(s: MutableState<Boolean>, v: Boolean) { s.value = v }
private fun setError(s: MutableState<String?>, v: String?) { s.value = v }

// Checks the new-loan form and saves the loan; any problem is shown through [error].
internal fun newLoanSheetSubmit(
    scope: CoroutineScope,
    person: MutableState<LoanPerson?>,
    personName: MutableState<String>,
    direction: MutableState<String>,
    amountPaisa: Long?,
    lentOn: MutableState<String>,
    note: MutableState<String>,
    interestBps: Int?,
    mode: MutableState<String>,
    schedule: SnapshotStateList<SchedRow>,
    dueDate: MutableState<String?>,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    idem: String,
    onCreated: (Loan) -> Unit,
) {
    // Clearing first stops a message from an earlier attempt from lingering after a retry that
    // passes or fails for a different reason.
    setError(error, null)
    if (amountPaisa == null) setError(error, nl("Enter the amount.", "रकम लेख्नुहोस्।", "राशि दर्ज करें।"))
    else if (interestBps == null)
        setError(
            error,
            nl("Interest must be a yearly % between 0 and 100.", "ब्याज ० देखि १०० बीचको वार्षिक % हुनुपर्छ।", "ब्याज 0 से 100 के बीच वार्षिक % होना चाहिए।"),
        )
    else {
        // Resolves the counterparty as a pair: first is a connection ref and second is a typed
        // name, with the other side left null. A picked person wins over typed text. In the Blank
        // case, return exits the whole function, not just run, because run is inline.
        val who: Pair<String?, String?> = run {
            val p = readPerson(person)
            if (p != null) return@run Pair(p.ref, null)
            when (val c = LoanMath.classifyPerson(readPersonName(personName))) {
                is LoanMath.Who.Counterparty -> Pair(c.ref, null)
                is LoanMath.Who.Name -> Pair(null, c.name)
                LoanMath.Who.Blank -> {
                    setError(error, nl("Who is it with? Pick a connection or type a name.", "कोसँग हो? जडान छान्नुहोस् वा नाम लेख्नुहोस्।", "किसके साथ है? कनेक्शन चुनें या नाम लिखें।"))
                    return
                }
            }
        }
        val items: List<LoanDraftItem>
        // In "full" mode there is one repayment of the whole amount on a single due date, so the
        // item's amountPaisa is null. Any other mode builds the items from the schedule rows.
        if (readMode(mode) == "full") {
            val due = readDueDate(dueDate)
            if (due == null) {
                setError(error, nl("Pick the date it will be paid back.", "फिर्ता गर्ने मिति छान्नुहोस्।", "वापसी की तारीख चुनें।"))
                return
            }
            // This is a string comparison, so it orders dates correctly only when both use the
            // same fixed-width, year-first format.
            if (due < readLentOn(lentOn)) {
                setError(error, nl("Due dates can't be before the loan date.", "तिर्ने मिति सापटी मितिभन्दा अघि हुन सक्दैन।", "देय तारीख उधार की तारीख से पहले नहीं हो सकती।"))
                return
            }
            items = listOf(LoanDraftItem(dueOn = due, amountPaisa = null))
        } else {
            // Interest-free schedules are checked against the amount; with interest
            // no total is passed and the rows stand as entered.
            val (its, schedError) =
                schedToItems(schedule, if ((interestBps ?: 0) <= 0) amountPaisa else null, readLentOn(lentOn))
            // schedToItems returns either items or an error message, and the error is checked
            // first.
            if (schedError != null) {
                setError(error, schedError)
                return
            }
            // The !! relies on schedToItems returning non-null items whenever its error is null.
            items = its!!
        }
        // Busy is set before launching and cleared in the finally block, whether create returns or
        // throws.
        setBusy(busy, true)
        val amt = amountPaisa
        val bps = interestBps
        // Direction, lent date and note are read inside the coroutine, so they reflect the state
        // when it runs rather than at the moment of submit.
        scope.launch {
            try {
                onCreated(
                    LoansApi.create(
                        direction = readDirection(direction),
                        counterparty = who.first,
                        name = who.second,
                        amountPaisa = amt,
                        lentOn = readLentOn(lentOn),
                        note = readNote(note),
                        interestBps = bps,
                        schedule = items,
                        idempotencyKey = idem,
                    ),
                )
            } catch (e: Exception) {
                // Only a WsError carries a code. Any other exception gives null and falls through
                // to wsErrorText with the generic save message.
                val code = (e as? WsError)?.code
                setError(
                    error,
                    when {
                        // Rejected because the ref is not one of the user's connections. The
                        // message suggests typing a name instead, which keeps the loan private.
                        code == "not_connected" ->
                            nl(
                                "You can only link a loan to one of your connections. Type their name instead to keep it to yourself.",
                                "जडानमा भएका व्यक्तिसँग मात्र जोड्न सकिन्छ। आफ्नै लागि राख्न नाम लेख्नुहोस्।",
                                "केवल अपने कनेक्शन से जोड़ सकते हैं। अपने लिए रखने के लिए नाम लिखें।",
                            )
                        // The server's check that the instalments match the total due. Locally,
                        // only interest-free schedules are checked against the amount.
                        code == "schedule_mismatch" ->
                            nl(
                                "The instalments must add up to the total due. Leave one blank to take the rest.",
                                "किस्ताहरूको जोड जम्मा रकम हुनुपर्छ। बाँकीका लागि एउटा खाली छोड्नुहोस्।",
                                "किस्तों का जोड़ कुल देय राशि होना चाहिए। बाकी के लिए एक खाली छोड़ें।",
                            )
                        else -> wsErrorText(e, nl("Could not save the loan.", "सापटी सुरक्षित गर्न सकिएन।", "उधार सहेजा नहीं जा सका।"))
                    },
                )
            } finally {
                setBusy(busy, false)
            }
        }
    }
}
// endregion
