package com.telriRen.gov.np.workspace

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer

import com.telriRen.gov.np.Router

/**
 * List row showing the loans entry card. The item scope and index are unused.
 */
internal class LoansItem(private val router: Router) : (LazyItemScope, Composer, Int) -> Unit {
    override fun invoke(itemScope: LazyItemScope, composer: Composer, i: Int) {
        LoansEntryCard { this.router.openLoans() }
    }
}
