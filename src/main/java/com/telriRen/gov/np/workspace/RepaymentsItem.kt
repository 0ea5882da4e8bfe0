/*
 * Lists the given repayments inside one DetailSection, one RepaymentLine each, as a lazy list
 * item.
 */
package com.telriRen.gov.np.workspace

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.telriRen.gov.np.core.nl

internal class RepaymentsItem(
    private val done: List<LoanRepayment>,
) {
    @Composable
    fun Content(lazyItemScope: LazyItemScope) {
        return DetailSection(nl("Repayments", "भुक्तानीहरू", "भुगतान")) {
            // Shows the latest paidOn first, from a sorted copy, so done itself stays unchanged.
            done.sortedByDescending(LoanRepayment::paidOn).forEach { it ->
                RepaymentLine(repayment = it)
            }
        }
    }
}
