/*
 * Renders a Delete text button that removes a loan through LoansApi inside the given coroutine
 * scope. The shared busy flag disables the button while a request runs. On success the action
 * state is closed and onDeleted receives the loan id. On failure a toast shows the error text, and
 * the state is closed as well.
 */
package com.telriRen.gov.np.workspace

import android.content.Context

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.telriRen.gov.np.core.nl
import com.telriRen.gov.np.ui.theme.PaperColors

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
private fun LoanDeleteButton(
    busy: MutableState<Boolean>,
    scope: CoroutineScope,
    loan: Loan,
    onDeleted: (String) -> Unit,
    actionState: LoanActionState,
    ctx: Context,
    p: PaperColors,
) {
    // Reading busy.value here makes the button recompose whenever the flag changes.
    val deleteEnabled = !busy.value
    TextButton(
        enabled = deleteEnabled,
        onClick = {
            busy.value = true
            scope.launch {
                try {
                    LoansApi.delete(loan.id)
                    loanActionClose(actionState)
                    onDeleted(loan.id)
                } catch (e: Exception) {
                    loanActionToast(
                        ctx, wsErrorText(
                            e,
                            nl(
                                "Could not delete.",
                                "मेटाउन सकिएन।", "हटाया नहीं जा सका।",
                            ),
                        ),
                    )
                    loanActionClose(actionState)
                }
            }
        },
    ) {
        Text(
            nl("Delete", "मेटाउनुहोस्", "हटाएँ"), color = p.danger
        )
    }
}
