/*
 * Shows the Rules section label followed by the number of rules in state, for example "(3)" when
 * state.rules holds three entries.
 */
package com.telriRen.gov.np.smsimport

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.telriRen.gov.np.core.nl
import com.telriRen.gov.np.ui.theme.PaperColors

internal class RulesLabel(
    private val colors: PaperColors,
    private val state: SmsImportState,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) = with(scope) {
        Label(colors, nl("Rules", "नियम") + " (${state.rules.size})")
    }
}
