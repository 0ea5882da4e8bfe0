/*
 * Renders a schedule proposal card whose accept and reject handlers each call mutateLoanDetail
 * with the matching LoansApi call, an "accept" or "reject" tag and a success message in three
 * languages. Both handlers pass the same screen states, including busy, the state the card also
 * reads.
 */
package com.telriRen.gov.np.workspace

import android.content.Context

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.telriRen.gov.np.core.nl

import kotlinx.coroutines.CoroutineScope

@Composable
fun ProposalItem(loan: Loan, proposal: LoanProposal, busy: MutableState<String?>, scope: CoroutineScope, loanState: MutableState<Loan?>, context: Context, id: String, full: MutableState<Boolean>, err: MutableState<String?>, refreshing: MutableState<Boolean>) {
    // The card counts as busy whenever busy holds any non-null value, not only while this
    // proposal's own request runs.
    ProposalCard(
        loan = loan,
        proposal = proposal,
        busy = busy.value != null,
        onAccept = { mutateLoanDetail(scope, busy, loanState, context, id, full, err, refreshing, "accept", nl("New schedule accepted.", "नयाँ तालिका स्वीकार गरियो।", "नई अनुसूची स्वीकार की गई।")) { LoansApi.acceptSchedule(loan.id, proposal.id) } },
        onReject = { mutateLoanDetail(scope, busy, loanState, context, id, full, err, refreshing, "reject", nl("Proposal declined.", "प्रस्ताव अस्वीकार गरियो।", "प्रस्ताव अस्वीकार किया गया।")) { LoansApi.rejectSchedule(loan.id, proposal.id) } },
    )
}
