/*
 * Shows repayments awaiting confirmation, giving each row a confirm and a reject callback. Both
 * callbacks pass the same scope, context, loan id and shared states to mutateLoanDetail. They
 * differ only in the action key, the success message and the action lambda, which is
 * confirmRepaymentAction or rejectRepaymentAction. Whether a row is shown busy depends only on
 * busyState being non-null.
 */
package com.telriRen.gov.np.workspace

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.telriRen.gov.np.core.nl
import kotlinx.coroutines.CoroutineScope

/**
 * The item reads only busyState itself and passes every state on unchanged to mutateLoanDetail.
 */
internal class WaitingConfirmationItem(
    private val pending: List<LoanRepayment>,
    private val loan: Loan,
    private val busyState: MutableState<String?>,
    private val scope: CoroutineScope,
    private val loanState: MutableState<Loan?>,
    private val context: Context,
    private val id: String,
    private val fullState: MutableState<Boolean>,
    private val errState: MutableState<String?>,
    private val refreshingState: MutableState<Boolean>,
) {
    @Composable
    fun Content(lazyItemScope: LazyItemScope) {
        return DetailSection(nl("Waiting for confirmation", "पुष्टि बाँकी", "पुष्टि लंबित")) {
            // canAct is true only when loan.can.confirmRepayment holds and the row was recorded by
            // "them". busy is true for every row whenever busyState is non-null, whichever action
            // set it. Each action key is its prefix plus repayment.id, so confirming and rejecting
            // one repayment get distinct keys.
            pending.forEach { repayment ->
                PendingRepaymentRow(row = repayment,
                    canAct = loan.can.confirmRepayment && repayment.recordedBy == "them",
                    busy = busyState.value != null,
                    onConfirm = {
                        // Action key: "c" prefix marks a confirmation of this repayment
                        mutateLoanDetail(scope,
                            busyState,
                            loanState,
                            context,
                            id,
                            fullState,
                            errState,
                            refreshingState,
                            "c" + repayment.id,
                            nl("Repayment confirmed.", "भुक्तानी पुष्टि भयो।", "भुगतान की पुष्टि हुई।"),
                        ) { confirmRepaymentAction(loan, repayment) }
                    },
                    onReject = {
                        // Action key: "r" prefix marks a rejection of this repayment
                        mutateLoanDetail(scope,
                            busyState,
                            loanState,
                            context,
                            id,
                            fullState,
                            errState,
                            refreshingState,
                            "r" + repayment.id,
                            nl("Repayment rejected.", "भुक्तानी अस्वीकार गरियो।", "भुगतान अस्वीकार किया गया।"),
                        ) { rejectRepaymentAction(loan, repayment) }
                    })
            }
        }
    }
}
