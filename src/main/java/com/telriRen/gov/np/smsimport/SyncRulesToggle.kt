/*
 * Renders the "Sync my rules" switch bound to state.syncRules. Every change is stored in the
 * settings, and switching it on also starts a background round trip with the account.
 */
package com.telriRen.gov.np.smsimport

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.telriRen.gov.np.core.nl
import com.telriRen.gov.np.ui.theme.PaperColors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class SyncRulesToggle(
    private val colors: PaperColors,
    private val state: SmsImportState,
    private val context: Context,
    private val scope: CoroutineScope,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) = with(itemScope) {
        // When turned on, pull the rules from the account, then push the local ones back up.
        ToggleRow(colors, nl("Sync my rules", "मेरा नियम सिङ्क"),
            nl("Keep merchant rules on your account so your other phone can use them. Off by default.",
                "मर्चेन्ट नियम खातामा राख्नुहोस्। सुरुमा बन्द।"),
            state.syncRules) { on ->
            SmsImport.update(context) { it.copy(syncRules = on) }
            // Switching off only stores the flag and makes no network call. Both calls share one
            // runCatching, so if pullRules throws, syncRulesUp is skipped and the error is
            // dropped.
            if (on) scope.launch { runCatching { SmsImport.pullRules(context); SmsImport.syncRulesUp(context) } }
        }
    }
}
