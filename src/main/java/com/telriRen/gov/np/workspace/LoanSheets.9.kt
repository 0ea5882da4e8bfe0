package com.telriRen.gov.np.workspace

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import com.telriRen.gov.np.core.nl
import com.telriRen.gov.np.ui.theme.paper
import kotlinx.coroutines.launch

/**
 * One host that owns all the side-effecting sheets and dialogs for the pending
 * loan action in [LoanActionState]; it fires the matching network call.
 */
@Composable
fun LoanActionHost(
    state: LoanActionState,
    onChanged: (Loan) -> Unit,
    onDeleted: (String) -> Unit,
) {
    val p = paper()
    val context = LocalContext.current
    // Dialog button clicks run outside composition, so their network calls launch in this scope
    // instead of a LaunchedEffect.
    val sc = rememberCoroutineScope()
    // With no pending action the host renders nothing; everything below assumes pending is
    // non-null.
    val pending = state.pending ?: return
    val act = pending.first
    val l = pending.second

    when (act) {
        // Keyed on the whole pending pair, so the call runs once per pending value and starts
        // again when a different action or loan becomes pending.
        LoanAct.Remind -> LaunchedEffect(pending) {
            try {
                LoansApi.remind(l.id)
                toast(context, nl(
                    "Reminder sent to ${l.party.title}.",
                    "${l.party.title} लाई सम्झना पठाइयो।",
                    "${l.party.title} को रिमाइंडर भेजा गया।",
                ))
            } catch (e: Exception) {
                val msg = when {
                    // A 429 from the server means the once-a-day reminder limit and gets its own
                    // message; any other error falls back to wsErrorText with the generic text.
                    e is WsError && e.status == 429 -> nl(
                        "You already reminded them recently. You can remind once a day.",
                        "भर्खरै सम्झाइसक्नुभयो। दिनमा एकपटक सम्झाउन सकिन्छ।",
                        "आपने हाल ही में याद दिलाया है। दिन में एक बार याद दिला सकते हैं।",
                    )
                    else -> wsErrorText(e, nl(
                        "Could not send the reminder.",
                        "सम्झना पठाउन सकिएन।",
                        "रिमाइंडर नहीं भेजा जा सका।",
                    ))
                }
                toast(context, msg)
            }
            // Runs after both success and failure, so the pending action is cleared however the
            // call ends.
            close(state)
        }
        LoanAct.Mute -> LaunchedEffect(pending) {
            try {
                // Requests the opposite of the current flag, but the toast below reads r.muted
                // from the response, so the message follows what the server stored.
                val r = LoansApi.mute(l.id, !l.muted)
                toast(context, if (r.muted) nl("Reminders muted for this loan.", "यो सापटीको सम्झना बन्द गरियो।", "इस उधार के रिमाइंडर बंद किए गए।")
                    else nl("Reminders on.", "सम्झना खुला।", "रिमाइंडर चालू।"))
                // On success the updated loan goes to changed; close is called only on the failure
                // path below.
                changed(onChanged, state, r)
            } catch (e: Exception) {
                toast(context, wsErrorText(e, nl(
                    "Could not change reminders.",
                    "सम्झना बदल्न सकिएन।",
                    "रिमाइंडर नहीं बदले जा सके।",
                )))
                close(state)
            }
        }
        LoanAct.Repay -> RepaymentSheet(l, { close(state) }, {
            // A higher pending amount means the repayment still awaits the other party's confirmation.
            toast(context, if (it.pendingPaisa > l.pendingPaisa) nl(
                "Saved. Waiting for ${l.party.title} to confirm.",
                "सुरक्षित। ${l.party.title} को पुष्टि पर्खँदै।",
                "सहेजा गया। ${l.party.title} की पुष्टि की प्रतीक्षा।",
            ) else nl("Repayment recorded.", "भुक्तानी राखियो।", "भुगतान दर्ज हुआ।"))
            changed(onChanged, state, it)
        })
        // A non-null proposal on the result means the schedule went to the other party as a
        // proposal rather than being saved directly.
        LoanAct.Propose -> ProposeScheduleSheet(l, { close(state) }, {
            toast(context, if (it.proposal != null) nl("Proposal sent.", "प्रस्ताव पठाइयो।", "प्रस्ताव भेजा गया।")
                else nl("Schedule saved.", "तालिका सुरक्षित भयो।", "अनुसूची सहेजी गई।"))
            changed(onChanged, state, it)
        })
        // Write-off asks for neither a reason nor a source; whatever ReasonSheet passes to run is
        // forwarded to writeOff as is.
        LoanAct.WriteOff -> ReasonSheet(
            title = nl("Write off this loan?", "यो सापटी मिनाहा गर्ने?", "यह उधार माफ़ करें?"),
            body = nl(
                "You forgive the ${lmoney(l.outstandingPaisa)} still owed. It counts as a loss this month. You can reopen it later.",
                "बाँकी ${lmoney(l.outstandingPaisa)} मिनाहा हुन्छ र यो महिनाको नोक्सानमा गनिन्छ। पछि फेरि खोल्न सकिन्छ।",
                "बकाया ${lmoney(l.outstandingPaisa)} माफ़ होगा और इस महीने के नुकसान में गिना जाएगा। बाद में फिर खोल सकते हैं।",
            ),
            confirm = nl("Write off", "मिनाहा गर्नुहोस्", "माफ़ करें"),
            showReason = false,
            showSource = false,
            onDismiss = { close(state) },
            run = { LoansApi.writeOff(l.id, it) },
            onDone = { changed(onChanged, state, it) },
        )
        LoanAct.BadDebt -> ReasonSheet(
            title = nl("Mark as bad debt?", "डुबेको ऋण भनी चिनो लगाउने?", "डूबा कर्ज़ चिह्नित करें?"),
            body = nl(
                "Use this when you don't expect to get the ${lmoney(l.outstandingPaisa)} back. It counts as a loss this month.",
                "${lmoney(l.outstandingPaisa)} फिर्ता आउने आशा नभए यो प्रयोग गर्नुहोस्। यो महिनाको नोक्सानमा गनिन्छ।",
                "जब ${lmoney(l.outstandingPaisa)} वापस मिलने की उम्मीद न हो। यह इस महीने के नुकसान में गिना जाएगा।",
            ),
            confirm = nl("Mark bad debt", "डुबेको ऋण", "डूबा कर्ज़"),
            showReason = true,
            showSource = false,
            onDismiss = { close(state) },
            run = { LoansApi.badDebt(l.id, it) },
            onDone = { changed(onChanged, state, it) },
        )
        LoanAct.Dispute -> ReasonSheet(
            title = nl("Dispute this loan?", "यो सापटीमा विवाद?", "इस उधार पर विवाद?"),
            body = nl(
                "Tell ${l.party.title} what is wrong. They can correct it and send it again.",
                "${l.party.title} लाई के गलत छ भन्नुहोस्। उहाँले सच्याएर फेरि पठाउन सक्नुहुन्छ।",
                "${l.party.title} को बताएँ क्या गलत है। वे सुधार कर फिर भेज सकते हैं।",
            ),
            confirm = nl("Send dispute", "विवाद पठाउनुहोस्", "विवाद भेजें"),
            showReason = true,
            showSource = true,
            onDismiss = { close(state) },
            run = { LoansApi.dispute(l.id, it) },
            onDone = { changed(onChanged, state, it) },
        )
        LoanAct.Reopen ->
            // The creator of a disputed loan gets the full sheet; otherwise a plain confirm dialog.
            if (l.status == "disputed" && l.isCreator) {
                ReopenSheet(l, { close(state) }, { changed(onChanged, state, it) })
            } else {
                // Keyed on pending, so each new action starts with busy false; while busy is true
                // the confirm button is disabled, which stops a second tap from sending another
                // reopen.
                var busy by remember(pending) { mutableStateOf(false) }
                AlertDialog(
                    onDismissRequest = { close(state) },
                    confirmButton = {
                        TextButton(onClick = {
                            busy = true
                            sc.launch {
                                // close comes after the try/catch, so the dialog closes on success
                                // and on failure alike.
                                try { changed(onChanged, state, LoansApi.reopen(l.id)) }
                                catch (e: Exception) { toast(context, wsErrorText(e, nl("Could not reopen.", "पुनः खोल्न सकिएन।", "पुनः नहीं खोला जा सका।"))) }
                                close(state)
                            }
                        }, enabled = !busy) { Text(nl("Reopen", "पुनः खोल्नुहोस्", "पुनः खोलें")) }
                    },
                    dismissButton = { TextButton(onClick = { close(state) }) { Text(nl("Cancel", "रद्द गर्नुहोस्", "रद्द करें")) } },
                    title = { Text(nl("Reopen this loan?", "यो सापटी फेरि खोल्ने?", "यह उधार फिर से खोलें?")) },
                    text = { Text(nl("The loan becomes active again.", "सापटी फेरि सक्रिय हुन्छ।", "उधार फिर से सक्रिय हो जाएगा।")) },
                    containerColor = p.surface,
                )
            }
        LoanAct.Delete -> {
            // Same guard as the reopen dialog: busy disables confirm during the delete call and is
            // reset for each new pending action.
            var busy by remember(pending) { mutableStateOf(false) }
            AlertDialog(
                onDismissRequest = { close(state) },
                confirmButton = {
                    TextButton(onClick = {
                        busy = true
                        sc.launch {
                            // onDeleted gets the id only when delete returns without throwing; on
                            // failure the loan stays and only a toast is shown.
                            try { LoansApi.delete(l.id); onDeleted(l.id) }
                            catch (e: Exception) { toast(context, wsErrorText(e, nl("Could not delete.", "हटाउन सकिएन।", "हटाएं नहीं सके।"))) }
                            busy = false; close(state)
                        }
                    }, enabled = !busy) { Text(nl("Delete", "हटाउनुहोस्", "हटाएं")) }
                },
                dismissButton = { TextButton(onClick = { close(state) }) { Text(nl("Cancel", "रद्द गर्नुहोस्", "रद्द करें")) } },
                title = { Text(nl("Delete this loan?", "यो सापटी हटाउने?", "यह उधार हटाएं?")) },
                text = { Text(nl(
                    "The record with ${l.party.title} is removed for good.",
                    "${l.party.title} सँगको विवरण सधैँका लागि हट्छ।",
                    "${l.party.title} के साथ रिकॉर्ड हमेशा के लिए हट जाएगा।",
                )) },
                containerColor = p.surface,
            )
        }
    }
}
