/*
 * Composable that shows a Label holding the bank sender heading, passing nl its English and Nepali
 * wording and the theme colours p.
 */
package com.telriRen.gov.np.smsimport

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.telriRen.gov.np.core.nl
import com.telriRen.gov.np.ui.theme.PaperColors

internal class BankSenderLabel(private val p: PaperColors) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        Label(p, nl("My bank's sender", "मेरो बैंकको पठाउने नाम"))
    }
}
