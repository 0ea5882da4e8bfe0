/*
 * Renders a settings switch bound to state.dailySummary. Each flip stores the new flag in the SMS
 * import settings and then schedules or cancels the daily summary worker to match.
 */
package com.telriRen.gov.np.smsimport

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.telriRen.gov.np.core.nl
import com.telriRen.gov.np.ui.theme.PaperColors

internal class DailySummaryToggle(
    private val colors: PaperColors,
    private val state: SmsImportState,
    private val context: Context,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) = with(scope) {
        ToggleRow(colors, nl("Daily summary", "दैनिक सारांश"),
            nl("A note around 8 pm with what's left to review", "बेलुका ८ बजे हेर्न बाँकीको सूचना"),
            state.dailySummary) { on ->
            SmsImport.update(context) { it.copy(dailySummary = on) }
            // The worker call follows the saved flag, so the setting and the worker are always
            // changed together.
            if (on) SmsDailySummaryWorker.schedule(context) else SmsDailySummaryWorker.cancel(context)
        }
    }
}
