/*
 * Renders the loan's hero block by handing the loan to LoanHero.
 */
package com.telriRen.gov.np.workspace

import androidx.compose.runtime.Composable

@Composable
fun LoanHeroItem(loan: Loan) {
    LoanHero(loan)
}
