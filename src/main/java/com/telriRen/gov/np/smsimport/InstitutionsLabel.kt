/*
 * Shows one section heading via Label, passing English and Nepali text to nl.
 */
package com.telriRen.gov.np.smsimport

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.telriRen.gov.np.core.nl
import com.telriRen.gov.np.ui.theme.PaperColors

// Section label above the list of recognised institutions.
internal class InstitutionsLabel(
    private val p: PaperColors,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        // Label takes the palette p, matching the heading to the screen colours.
        Label(p, nl("Banks and wallets we recognise", "चिनिने बैंक र वालेट"))
    }
}
