/*
 * Wraps the loan's activity content in a detail section whose heading passes three translations of
 * "Activity" to nl.
 */
package com.telriRen.gov.np.workspace

import androidx.compose.runtime.Composable

import com.telriRen.gov.np.core.nl
import com.telriRen.gov.np.ui.theme.PaperColors

@Composable
fun LoanActivitySection(loan: Loan, colors: PaperColors) {
    DetailSection(nl("Activity", "गतिविधि", "गतिविधि")) {
        LoanActivityContent(loan, colors)
    }
}
