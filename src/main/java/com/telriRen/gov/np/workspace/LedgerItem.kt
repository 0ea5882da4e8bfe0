/*
 * Renders a loan's ledger rows, each as a LedgerLine inside one titled DetailSection, as an item
 * of a lazy list.
 */
package com.telriRen.gov.np.workspace

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.telriRen.gov.np.core.nl

internal class LedgerItem(
    private val loan: Loan,
) {
    @Composable
    fun Content(lazyItemScope: LazyItemScope) {
        return DetailSection(
            nl("Ledger", "खाता", "खाता"),
            nl("Shared record with running balance", "बाँकी रकमसहितको साझा विवरण", "चालू शेष के साथ साझा रिकॉर्ड"),
        ) {
            // Rows keep the order held in loan.ledger; nothing is sorted here.
            loan.ledger.forEach { row ->
                LedgerLine(row = row)
            }
        }
    }
}
