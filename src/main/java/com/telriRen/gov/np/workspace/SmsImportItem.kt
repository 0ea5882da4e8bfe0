/*
 * Places the SMS import entry card in the lazy list, wiring its callback to the router's SMS
 * import screen.
 */
package com.telriRen.gov.np.workspace

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.telriRen.gov.np.Router
import com.telriRen.gov.np.smsimport.SmsImportEntryCard

@Composable
internal fun LazyItemScope.SmsImportItem(router: Router) {
    SmsImportEntryCard { router.openSmsImport() }
}
