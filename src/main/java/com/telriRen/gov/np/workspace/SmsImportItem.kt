package com.telriRen.gov.np.workspace

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer

import com.telriRen.gov.np.Router
import com.telriRen.gov.np.smsimport.SmsImportEntryCard

/**
 * List row showing the SMS import entry card. Clicking the card routes to the SMS import screen.
 */
internal class SmsImportItem(private val router: Router) : (LazyItemScope, Composer, Int) -> Unit {
    override fun invoke(itemScope: LazyItemScope, composer: Composer, i: Int) {
        SmsImportEntryCard { this.router.openSmsImport() }
    }
}
