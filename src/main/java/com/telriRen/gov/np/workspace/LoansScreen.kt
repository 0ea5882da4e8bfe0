/*
 * Drives the Lending screen, which shows either the loan list or one loan's detail depending on
 * whether the router holds an active loan id. A shared change counter is passed to both views and
 * is part of their load effects' keys, so a change made from any sheet, dialog or card reloads
 * whichever view is showing. The list loads one tab at a time through LoansApi and keeps results
 * in LoansCache. Overlapping list loads are ordered by a sequence number. The detail loads one
 * loan; each change to it goes through mutateLoanDetail, which allows one change at a time, clears
 * the cached lists, shows a toast and reloads the detail.
 */
package com.telriRen.gov.np.workspace

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telriRen.gov.np.Router
import com.telriRen.gov.np.Screen
import com.telriRen.gov.np.core.nl
import com.telriRen.gov.np.ui.components.GlobalTopBar
import com.telriRen.gov.np.ui.theme.PaperColors
import com.telriRen.gov.np.ui.theme.paper
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Lending (Screen.Loans): the loan list by tab, or one loan's detail when [Router.activeLoanId] is set. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun LoansScreen(router: Router) {
    val p = paper()
    // A null id means the list is shown; any other value opens that loan's detail and switches the
    // top bar's title and actions.
    val id = router.activeLoanId
    // One action state is shared by the top bar, the list cards, the detail and the host below, so
    // an action picked in any of them is run by the same host.
    val actions = remember { LoanActionState() }
    val menu = remember { mutableStateOf(false) }
    // Keyed on the id, so opening another loan starts from null and the title falls back to the
    // plain Lending title until that loan arrives.
    val detail = remember(id) { mutableStateOf<Loan?>(null) }
    // Bumped when an action changed a loan, so the list or the detail reloads.
    val changes = remember { mutableIntStateOf(0) }
    // Runs once per time the screen enters composition; the disposal handler is whatever
    // LoansScreenOnDispose returns.
    DisposableEffect(Unit) {
        LoansVisible.screenOpen = true
        LoansScreenOnDispose()
    }
    // Updated on every id change, including back to null when the detail closes, so LoansVisible
    // always names the loan in view.
    LaunchedEffect(id) { LoansVisible.loanId = id }
    Column(Modifier.fillMaxSize().background(p.bg).statusBarsPadding().navigationBarsPadding()) {
        GlobalTopBar(
            title = if (id == null) LoanText.title() else detail.value?.party?.title ?: LoanText.title(),
            onBack = {
                // Back from a loan returns to the list; back from the list leaves Lending.
                if (id != null) { router.activeLoanId = null; router.loanAck = false }
                else router.go(router.loansReturn.takeUnless { it == Screen.Loans } ?: Screen.Home)
            },
            actions = if (id == null) ({ _ -> }) else loanTopBarActions(detail.value, router.loanAck, menu, p, actions),
        )
        // Both views get the same change counter, so a bump from the action host reloads whichever
        // one is showing.
        if (id == null) LoansList(router, actions, changes)
        else LoanDetail(router, id, detail, actions, changes)
    }
    // Runs the sheet or dialog of the action a card, the detail or the top bar picked; a deleted
    // loan being shown leaves its detail for the list.
    LoanActionHost(actions, { changes.intValue++ }) { gone ->
        if (gone == router.activeLoanId) router.activeLoanId = null
        // The bump happens even when the deleted loan was not the open one, so the list or the
        // remaining detail refetches.
        changes.intValue++
    }
}

/**
 * The loan list for the selected tab, with pull to refresh, an error line and a sheet for
 * recording a new loan.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun LoansList(router: Router, actions: LoanActionState, changes: MutableIntState) {
    val p = paper()
    val scope = rememberCoroutineScope()
    // Starts on the tab last stored in LoansCache, so coming back to Lending reopens the same tab.
    val tab = remember { mutableStateOf(LoansCache.tab) }
    // Each load claims the next number from this counter; only the load holding the current number
    // may write results.
    val seq = remember { mutableIntStateOf(0) }
    // Seeded from the cache so a tab already loaded shows its list at once while the reload runs;
    // null for a tab never loaded.
    val data = remember { mutableStateOf(LoansCache.lists[LoansCache.tab]) }
    val totals = remember { mutableStateOf(data.value?.totals) }
    val err = remember { mutableStateOf<String?>(null) }
    val refreshing = remember { mutableStateOf(false) }
    val creating = remember { mutableStateOf(false) }
    // Restarts on a tab switch or a change bump. The cached list of the new tab is shown first,
    // possibly null, so the previous tab's rows never appear under the new tab while its fetch
    // runs.
    LaunchedEffect(tab.value, changes.intValue) {
        LoansCache.tab = tab.value
        data.value = LoansCache.lists[tab.value]
        loansListLoad(scope, tab, seq, data, totals, err, refreshing)
    }
    // A pull sets refreshing before loading; only the newest load clears it again.
    PullToRefreshBox(
        isRefreshing = refreshing.value,
        onRefresh = { refreshing.value = true; loansListLoad(scope, tab, seq, data, totals, err, refreshing) },
        modifier = Modifier.fillMaxSize(),
    ) {
        LoansListPullToRefreshContent(totals, p, tab, err, scope, seq, data, refreshing, creating, router, actions)
    }
    // Recording a loan: the sheet starts on the tab in view; the new loan's tab is shown and reloads.
    if (creating.value) NewLoanSheet(tab.value.takeIf { it == "borrowed" } ?: "lent", { creating.value = false }) { l ->
        creating.value = false
        // The tab follows the new loan's side. For example, a borrowed loan recorded from the lent
        // tab moves the view to borrowed. The bump reloads even when the tab stays the same, since
        // the effect is keyed on both values.
        tab.value = if (l.lent) "lent" else "borrowed"
        changes.intValue++
    }
}

/** Loads [tab]'s list; only the newest of overlapping loads (by [seq]) writes its result. */
internal fun loansListLoad(
    scope: CoroutineScope,
    tab: MutableState<String>,
    seq: MutableIntState,
    data: MutableState<LoanList?>,
    totals: MutableState<LoanTotals?>,
    err: MutableState<String?>,
    refreshing: MutableState<Boolean>,
) {
    // Claims a new generation before launching. If a pull starts load 1 and a tab switch starts
    // load 2, load 1 sees the counter at 2 when it returns and drops its result.
    val mine = seq.intValue + 1
    seq.intValue = mine
    // The tab is read once, so the result is cached under the tab that was asked for, not under
    // one picked later.
    val t = tab.value
    scope.launch {
        try {
            val list = LoansApi.list(t)
            // A stale load returns here before touching the cache or any state.
            if (seq.intValue != mine) return@launch
            LoansCache.lists[t] = list
            data.value = list
            totals.value = list.totals
            err.value = null
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            // Only the newest load reports an error. The data and totals already shown are kept,
            // so the old list stays visible under the error.
            if (seq.intValue == mine) err.value = wsErrorText(e, nl("Couldn't load loans.", "सापटी लोड गर्न सकिएन।", "उधार लोड नहीं हो सके।"))
        } finally {
            // Cleared in every outcome, but only by the newest load, so an older load finishing
            // early cannot stop the spinner of a newer pull.
            if (seq.intValue == mine) refreshing.value = false
        }
    }
}

/** The card shown when [tab] has no loans; lent and borrowed offer to record one. */
@Composable
internal fun LoansEmpty(tab: String, onCreate: () -> Unit) {
    val p = paper()
    Column(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(18.dp)).background(p.surface)
            .border(0.5.dp, p.border, RoundedCornerShape(18.dp)).padding(20.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Any tab other than lent, borrowed or settled gets the forgiven-or-lost text.
        Text(
            when (tab) {
                "lent" -> nl("You haven't lent money to anyone.", "तपाईंले कसैलाई पैसा दिनुभएको छैन।", "आपने किसी को पैसे नहीं दिए।")
                "borrowed" -> nl("You haven't borrowed from anyone.", "तपाईंले कसैबाट पैसा लिनुभएको छैन।", "आपने किसी से उधार नहीं लिया।")
                "settled" -> nl("No loans paid back yet.", "अहिलेसम्म कुनै सापटी चुक्ता भएको छैन।", "अभी कोई उधार चुकता नहीं हुआ।")
                else -> nl("Nothing forgiven or lost.", "केही मिनाहा वा डुबेको छैन।", "कुछ माफ़ या डूबा नहीं।")
            },
            color = p.ink2, fontSize = 14.sp,
        )
        // Only the lent and borrowed tabs offer the record button; the other tabs show only the
        // text.
        if (tab == "lent" || tab == "borrowed") {
            Spacer(Modifier.height(12.dp))
            PrimaryButton(nl("Record a loan", "सापटी लेख्नुहोस्", "उधार दर्ज करें"), onCreate)
        }
    }
}

/** Banner for loans that wait for the user's acknowledgement. */
@Composable
internal fun LoansListPendingItem(pendingAck: Long, colors: PaperColors) {
    // The count is formatted through lnum before it is placed in each language's sentence.
    Text(
        nl("${lnum(pendingAck)} waiting for your acknowledgement", "${lnum(pendingAck)} तपाईंको स्वीकृति पर्खिरहेका", "${lnum(pendingAck)} आपकी स्वीकृति की प्रतीक्षा में"),
        color = colors.warning, fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
        modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(colors.warningTint).padding(12.dp),
    )
}

/**
 * One loan's detail: it loads the loan, then builds the hero, acknowledgement, proposal, pending
 * and settled repayments, actions, schedule, ledger and activity as lazy items.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun LoanDetail(router: Router, id: String, loan: MutableState<Loan?>, actions: LoanActionState, changes: MutableIntState) {
    val p = paper()
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // All per-loan flags are keyed on the id, so opening another loan resets them. The full flag
    // stays false until a fetch of this loan succeeds.
    val full = remember(id) { mutableStateOf(false) }
    val err = remember(id) { mutableStateOf<String?>(null) }
    val refreshing = remember(id) { mutableStateOf(false) }
    // Holds the key of the change in flight, or null when idle; mutateLoanDetail ignores new
    // changes while it is set.
    val busy = remember(id) { mutableStateOf<String?>(null) }
    // Reloads on a new id or on a change bump from the action host.
    LaunchedEffect(id, changes.intValue) { loadLoanDetail(scope, id, loan, full, err, refreshing) }
    PullToRefreshBox(
        isRefreshing = refreshing.value,
        onRefresh = { refreshing.value = true; loadLoanDetail(scope, id, loan, full, err, refreshing) },
        modifier = Modifier.fillMaxSize(),
    ) {
        LazyColumn(
            contentPadding = PaddingValues(start = 16.dp, top = 4.dp, end = 16.dp, bottom = 40.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            modifier = Modifier.fillMaxSize(),
        ) {
            val l = loan.value
            // The error item sits above everything else. When a loan was already loaded, its
            // content still follows below the error.
            if (err.value != null) item(key = "err") { LoanErrorItem(err, scope, id, loan, full, refreshing) }
            // With no loan yet, a loading item appears only if there is no error, and building
            // stops there, so none of the sections below render.
            if (l == null) {
                if (err.value == null) item(key = "loading", content = ComposableSingletonsLoansScreenKt.lambda_2)
                return@LazyColumn
            }
            item(key = "hero") { LoanHeroItem(l) }
            // The acknowledgement section needs both the router's acknowledgement flag and the
            // loan asking for acknowledge.
            if (router.loanAck && l.needs("acknowledge")) {
                loanAckSection(l, busy, router, scope, loan, ctx, id, full, err, refreshing, actions)
            }
            l.proposal?.let { pr -> item(key = "proposal") { ProposalItem(l, pr, busy, scope, loan, ctx, id, full, err, refreshing) } }
            // Repayments are split by state: pending ones go in the waiting group, and all other
            // states go in the repayments list built further down.
            val pending = l.repayments.filter { it.state == "pending" }
            if (pending.isNotEmpty()) item(key = "waiting") {
                WaitingConfirmationItem(pending, l, busy, scope, loan, ctx, id, full, err, refreshing).Content(this)
            }
            item(key = "actions") { LoanActionsItem(l, actions) }
            if (l.schedule.isNotEmpty()) item(key = "schedule") { ScheduleItem(l).Content(this) }
            val done = l.repayments.filter { it.state != "pending" }
            if (done.isNotEmpty()) item(key = "repayments") { RepaymentsItem(done).Content(this) }
            if (l.ledger.isNotEmpty()) item(key = "ledger") { LedgerItem(l).Content(this) }
            // Activity is shown only after a full fetch of this loan has succeeded.
            if (full.value) item(key = "activity") { LoanActivitySection(l, p) }
        }
    }
}

/** Loads one loan with its events and ledger into [loan]; [full] marks that the detail arrived. */
internal fun loadLoanDetail(
    scope: CoroutineScope,
    id: String,
    loan: MutableState<Loan?>,
    full: MutableState<Boolean>,
    err: MutableState<String?>,
    refreshing: MutableState<Boolean>,
) {
    scope.launch {
        try {
            // The whole loan value is replaced with the fetched one.
            loan.value = LoansApi.get(id)
            // Set on success and never cleared here, so a later failed reload keeps the activity
            // section.
            full.value = true
            err.value = null
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            // On failure the previous loan value stays, so the detail shows the error above the
            // last loaded content.
            err.value = wsErrorText(e, nl("Couldn't load this loan.", "यो सापटी लोड गर्न सकिएन।", "यह उधार लोड नहीं हो सका।"))
        } finally {
            // Cleared in every outcome, ending a pull started on the detail.
            refreshing.value = false
        }
    }
}

/**
 * Runs one change on the open loan under [key] (one at a time), shows [okMsg] or the error as a toast,
 * drops the cached lists and reloads the detail.
 */
internal fun mutateLoanDetail(
    scope: CoroutineScope,
    busy: MutableState<String?>,
    loan: MutableState<Loan?>,
    ctx: Context,
    id: String,
    full: MutableState<Boolean>,
    err: MutableState<String?>,
    refreshing: MutableState<Boolean>,
    key: String,
    okMsg: String,
    call: suspend () -> Loan,
) {
    // A second change while one runs, such as a double tap, is dropped rather than queued.
    if (busy.value != null) return
    busy.value = key
    scope.launch {
        try {
            // The returned loan is shown straight away, before the fresh fetch below completes.
            loan.value = call()
            // Every cached tab list is dropped, so a list shown afterwards does not start from
            // rows cached before this change.
            LoansCache.lists.clear()
            Toast.makeText(ctx, okMsg, Toast.LENGTH_SHORT).show()
            // The detail is fetched again after the toast; that load also clears any earlier
            // error.
            loadLoanDetail(scope, id, loan, full, err, refreshing)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            // On failure the loan shown is left as it was, and the error text is shown as a long
            // toast.
            Toast.makeText(ctx, wsErrorText(e, nl("That didn't go through. Try again.", "त्यो भएन। फेरि प्रयास गर्नुहोस्।", "यह नहीं हुआ। फिर से कोशिश करें।")), Toast.LENGTH_LONG).show()
        } finally {
            // The busy key is released in every outcome, including cancellation, so the buttons
            // enable again.
            busy.value = null
        }
    }
}

/** Top of the detail: who, how much, what is left, progress and the next due date. */
@Composable
internal fun LoanHero(loan: Loan) {
    val p = paper()
    Column(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(18.dp)).background(p.surface)
            .border(0.5.dp, p.border, RoundedCornerShape(18.dp)).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            LoanAvatar(loan.party, loan.lent)
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                Text(loan.party.title, color = p.ink, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                // The side label comes from the loan's lent flag, followed by the label bsLabel
                // builds from lentOn.
                Text((if (loan.lent) LoanText.youLent() else LoanText.youBorrowed()) + " · " + bsLabel("", "", loan.lentOn),
                    color = p.ink3, fontSize = 12.sp)
            }
        }
        Text(lmoney(loan.outstandingPaisa), color = p.ink, fontSize = 26.sp, fontWeight = FontWeight.Bold)
        // The remaining amount is labelled as left to get or left to pay by the same flag,
        // followed by the total due.
        Text((if (loan.lent) LoanText.leftToGet() else LoanText.leftToPay()) + " · " +
            nl("of", "मध्ये", "में से") + " " + lmoney(loan.totalDuePaisa), color = p.ink2, fontSize = 13.sp)
        LoanProgress(loan)
        LoanChips(loan)
        NextDueLine(loan)
        if (loan.note.isNotBlank()) Text(loan.note, color = p.ink2, fontSize = 13.sp)
        // The reason line appears only when the reason is present and not blank.
        loan.reason?.takeIf { it.isNotBlank() }?.let { Text(it, color = p.ink3, fontSize = 12.sp) }
    }
}

/** A titled card of the detail, with an optional line under the title. */
@Composable
internal fun DetailSection(title: String, sub: String? = null, content: @Composable ColumnScope.() -> Unit) {
    val p = paper()
    Column(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(18.dp)).background(p.surface)
            .border(0.5.dp, p.border, RoundedCornerShape(18.dp)).padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Text(title, color = p.ink, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
        // Only null hides the line under the title; an empty string still adds an empty Text.
        if (sub != null) Text(sub, color = p.ink3, fontSize = 12.sp)
        content()
    }
}

/**
 * A row of a detail card: a label with an optional smaller line under it on the left, and a bold
 * amount on the right in the given colour.
 */
@Composable
private fun DetailLine(left: String, sub: String, right: String, rightColor: androidx.compose.ui.graphics.Color) {
    val p = paper()
    Row(Modifier.fillMaxWidth().padding(vertical = 3.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(left, color = p.ink, fontSize = 13.sp)
            // Callers pass an empty string to leave out the smaller line.
            if (sub.isNotEmpty()) Text(sub, color = p.ink3, fontSize = 11.sp)
        }
        Text(right, color = rightColor, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
    }
}

/** One instalment of the schedule: date, status and amount (paid part when partial). */
@Composable
internal fun InstalmentRow(row: LoanInstalment) {
    val p = paper()
    // Paid is green and overdue uses the danger colour; every other status uses plain ink.
    val color = when (row.status) { "paid" -> p.green; "overdue" -> p.danger; else -> p.ink }
    // Only a partial instalment appends its paid amount after the status label, so the right side
    // still shows the full instalment amount.
    val paid = if (row.status == "partial") " · " + lmoney(row.paidPaisa) else ""
    DetailLine(bsLabel(row.bs, row.bsNe, row.dueOn), LoanText.instalmentStatus(row.status) + paid, lmoney(row.amountPaisa), color)
}

/** One confirmed or rejected repayment. */
@Composable
internal fun RepaymentLine(repayment: LoanRepayment) {
    val p = paper()
    // The line names who recorded the repayment, adds the note if it is not blank, and adds the
    // state label unless the state is confirmed.
    val sub = LoanText.by(repayment.recordedBy) + (if (repayment.note.isNotBlank()) " · " + repayment.note else "") +
        (if (repayment.state != "confirmed") " · " + LoanText.status(repayment.state) else "")
    // Rejected repayments are greyed out; every other state is shown in green.
    DetailLine(bsLabel("", "", repayment.paidOn), sub, lmoney(repayment.amountPaisa),
        if (repayment.state == "rejected") p.ink3 else p.green)
}

/** One ledger line with the running balance. */
@Composable
internal fun LedgerLine(row: LedgerRow) {
    val p = paper()
    // The label is the ledger kind; the smaller line holds the date, who made the entry and the
    // running balance after it.
    DetailLine(LoanText.ledgerKind(row.kind), bsLabel("", "", row.date) + " · " + LoanText.by(row.by) + " · " +
        nl("balance", "बाँकी", "शेष") + " " + lmoney(row.balancePaisa), lmoney(row.amountPaisa), p.ink)
}

/** A repayment the other side recorded, with confirm / reject when [canAct]. */
@Composable
internal fun PendingRepaymentRow(row: LoanRepayment, canAct: Boolean, busy: Boolean, onConfirm: () -> Unit, onReject: () -> Unit) {
    val p = paper()
    RepaymentLine(row)
    // Without canAct, a waiting note replaces the buttons; busy only disables them while a change
    // runs.
    if (canAct) Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        PrimaryButton(nl("Confirm", "पुष्टि गर्नुहोस्", "पुष्टि करें"), onConfirm, enabled = !busy, icon = null)
        OutlinedButton(onClick = onReject, enabled = !busy) { Text(nl("Reject", "अस्वीकार", "अस्वीकार"), color = p.danger) }
    } else Text(nl("Waiting for them to confirm", "उहाँको पुष्टि पर्खिँदै", "उनकी पुष्टि की प्रतीक्षा"), color = p.ink3, fontSize = 11.sp)
}

/** A proposed new schedule; the side that did not propose it can accept or reject. */
@Composable
internal fun ProposalCard(loan: Loan, proposal: LoanProposal, busy: Boolean, onAccept: () -> Unit, onReject: () -> Unit) {
    val p = paper()
    DetailSection(
        nl("Proposed schedule", "प्रस्तावित तालिका", "प्रस्तावित अनुसूची"),
        LoanText.by(proposal.by) + " · " + relativeEdited(proposal.createdMs),
    ) {
        proposal.items.forEach { DetailLine(bsLabel(it.bs, it.bsNe, it.dueOn), "", lmoney(it.amountPaisa), p.ink) }
        // Buttons appear only for a proposal made by the other side on a loan that is not frozen,
        // so the user's own proposals show only the items.
        if (proposal.by == "them" && !loan.frozen) Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            PrimaryButton(nl("Accept", "स्वीकार", "स्वीकार"), onAccept, enabled = !busy, icon = null)
            OutlinedButton(onClick = onReject, enabled = !busy) { Text(nl("Decline", "अस्वीकार", "अस्वीकार"), color = p.danger) }
        }
    }
}

/** Acknowledge (as recorded, so the recorded schedule stands) or dispute a loan the other side recorded. */
@Composable
internal fun AckPanel(loan: Loan, busy: Boolean, onAck: (List<LoanDraftItem>?) -> Unit, onDispute: () -> Unit) {
    val p = paper()
    DetailSection(
        nl("Is this right?", "यो ठीक छ?", "क्या यह सही है?"),
        nl("${loan.party.title} recorded this loan. Acknowledge it or tell them what's wrong.",
            "${loan.party.title} ले यो सापटी लेख्नुभयो। स्वीकार गर्नुहोस् वा के गलत छ भन्नुहोस्।",
            "${loan.party.title} ने यह उधार दर्ज किया। स्वीकार करें या बताएं क्या गलत है।"),
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Each button depends on its own permission flag. With neither flag set, the row is
            // left empty under the question.
            if (loan.can.acknowledge) PrimaryButton(nl("Acknowledge", "स्वीकार गर्नुहोस्", "स्वीकार करें"), { onAck(null) }, enabled = !busy, icon = null)
            if (loan.can.dispute) OutlinedButton(onClick = onDispute, enabled = !busy) { Text(nl("Dispute", "विवाद", "विवाद"), color = p.danger) }
        }
    }
}

/** The main actions the loan allows, as buttons under the hero. */
@Composable
internal fun DetailActions(loan: Loan, onAction: (LoanAct) -> Unit) {
    val p = paper()
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Each button appears only when the loan's matching permission flag is set, and passes its
        // action to onAction instead of acting itself.
        if (loan.can.recordRepayment) PrimaryButton(nl("Record repayment", "भुक्तानी लेख्नुहोस्", "भुगतान दर्ज करें"), { onAction(LoanAct.Repay) })
        if (loan.can.remind) OutlinedButton(onClick = { onAction(LoanAct.Remind) }) { Text(nl("Remind", "सम्झाउनुहोस्", "याद दिलाएं"), color = p.ink) }
        if (loan.can.proposeSchedule) OutlinedButton(onClick = { onAction(LoanAct.Propose) }) { Text(nl("Schedule", "तालिका", "अनुसूची"), color = p.ink) }
    }
}

/** The activity list (20 newest events), or a note when there is none. */
@Composable
internal fun ColumnScope.LoanActivityContent(loan: Loan, colors: PaperColors) {
    // When the loan has no events, a note is shown; otherwise the events section renders them.
    if (loan.events.isEmpty()) Text(nl("No activity yet.", "अहिलेसम्म गतिविधि छैन।", "अभी कोई गतिविधि नहीं।"), color = colors.ink3, fontSize = 12.sp)
    else loanEventsSection(loan, colors)
}

/** One activity event as a sentence: who did what. */
internal fun eventText(e: LoanEvent): String {
    // The event kind chooses the verb phrase; any kind not listed falls back to the raw kind
    // string.
    val what = when (e.kind) {
        "created" -> nl("recorded the loan", "सापटी लेख्नुभयो", "उधार दर्ज किया")
        "acknowledged" -> nl("acknowledged", "स्वीकार गर्नुभयो", "स्वीकार किया")
        "disputed" -> nl("disputed", "विवाद गर्नुभयो", "विवाद किया")
        "repayment" -> nl("recorded a repayment", "भुक्तानी लेख्नुभयो", "भुगतान दर्ज किया")
        "repayment_confirmed" -> nl("confirmed a repayment", "भुक्तानी पुष्टि गर्नुभयो", "भुगतान की पुष्टि की")
        "repayment_rejected" -> nl("rejected a repayment", "भुक्तानी अस्वीकार गर्नुभयो", "भुगतान अस्वीकार किया")
        "schedule" -> nl("changed the schedule", "तालिका बदल्नुभयो", "अनुसूची बदली")
        "schedule_proposed" -> nl("proposed a schedule", "तालिका प्रस्ताव गर्नुभयो", "अनुसूची प्रस्तावित की")
        "schedule_accepted" -> nl("accepted the schedule", "तालिका स्वीकार गर्नुभयो", "अनुसूची स्वीकार की")
        "schedule_rejected" -> nl("declined the schedule", "तालिका अस्वीकार गर्नुभयो", "अनुसूची अस्वीकार की")
        "reminded" -> nl("sent a reminder", "सम्झाउनुभयो", "याद दिलाया")
        "muted" -> nl("muted reminders", "सम्झना बन्द गर्नुभयो", "रिमाइंडर बंद किए")
        "unmuted" -> nl("turned reminders on", "सम्झना खोल्नुभयो", "रिमाइंडर चालू किए")
        "written_off" -> nl("wrote it off", "मिनाहा गर्नुभयो", "माफ़ किया")
        "bad_debt" -> nl("marked it a bad debt", "डुबेको ऋण भन्नुभयो", "डूबा कर्ज़ माना")
        "reopened" -> nl("reopened it", "फेरि खोल्नुभयो", "फिर से खोला")
        "repaid" -> nl("it was paid back in full", "पूरा चुक्ता भयो", "पूरा चुकता हुआ")
        else -> e.kind
    }
    // The actor text from LoanText.by gets its first character uppercased so the sentence starts
    // with a capital; scripts without case are left as they are.
    return LoanText.by(e.by).replaceFirstChar { it.uppercase() } + " " + what
}
