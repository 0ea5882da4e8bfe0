/*
 * Sets a rule's autoAdd flag by storing a changed copy of the rule, then uploads the rules in the
 * background.
 */
package com.telriRen.gov.np.smsimport

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class RuleEnabledChange(private val context: Context, private val rule: SmsRuleLocal, private val scope: CoroutineScope) :
    (Boolean) -> Unit {
    override operator fun invoke(on: Boolean) {
        SmsImport.addRule(context, rule.copy(autoAdd = on))
        // Upload errors are caught and dropped, and the local change stands.
        scope.launch { runCatching { SmsImport.syncRulesUp(context) } }
    }
}
