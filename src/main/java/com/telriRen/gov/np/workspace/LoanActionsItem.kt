/*
 * Sends each action picked in the loan's detail actions to actions.trigger with this loan.
 */
package com.telriRen.gov.np.workspace

import androidx.compose.runtime.Composable

@Composable
fun LoanActionsItem(loan: Loan, actions: LoanActionState) {
    DetailActions(loan, onAction = { actions.trigger(it, loan) })
}
