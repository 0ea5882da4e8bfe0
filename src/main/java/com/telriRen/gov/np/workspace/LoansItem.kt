/*
 * Shows the loans entry card in the lazy list; its callback opens loans through the router.
 */
package com.telriRen.gov.np.workspace

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.telriRen.gov.np.Router

@Composable
internal fun LazyItemScope.LoansItem(router: Router) {
    run {
        LoansEntryCard { router.openLoans() }
    }
}
