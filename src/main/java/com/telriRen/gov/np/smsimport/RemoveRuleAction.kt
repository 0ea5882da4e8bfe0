/*
 * When invoked, deletes a merchant rule locally and then uploads the rule list in the background.
 */
package com.telriRen.gov.np.smsimport

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class RemoveRuleAction(private val context: Context, private val scope: CoroutineScope, private val rule: SmsRuleLocal) : () -> Unit {
    override operator fun invoke() {
        SmsImport.update(context) { st ->
            st.copy(rules = st.rules.filterNot { it.merchant == rule.merchant })
        }
        // Any exception from the upload is caught and dropped, and the local removal stays in
        // place.
        scope.launch { runCatching { SmsImport.syncRulesUp(context) } }
    }
}
