/*
 * Composable button text that passes nl the English and Nepali "Turn off" wording and draws it in
 * the theme's danger colour.
 */
package com.telriRen.gov.np.smsimport

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.telriRen.gov.np.core.nl
import com.telriRen.gov.np.ui.theme.PaperColors

internal class TurnOffButtonText(private val p: PaperColors) {
    @Composable
    operator fun invoke(rowScope: RowScope) {
        Text(nl("Turn off", "बन्द गर्नुहोस्"), color = p.danger)
    }
}
