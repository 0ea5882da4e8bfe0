/*
 * Renders one SMS rule as a rounded card with the merchant name, a summary line of kind, category
 * and auto-add state, a switch and a remove button. The row looks up the rule at the given index.
 * The switch and the button each receive that same rule with ctx and coroutineScope, so their
 * handlers act on the rule the row shows.
 */
package com.telriRen.gov.np.smsimport

import android.content.Context

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.IconButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.telriRen.gov.np.core.AppLanguage
import com.telriRen.gov.np.core.nl
import com.telriRen.gov.np.ui.theme.PaperColors

import kotlinx.coroutines.CoroutineScope

internal class SmsRuleRow(
    private val items: List<SmsRuleLocal>,
    private val p: PaperColors,
    private val ctx: Context,
    private val coroutineScope: CoroutineScope
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        // Throws if index is outside items, so the caller must pass an index taken from this same
        // list.
        val r = items[index]
        Row(
            Modifier.fillMaxWidth()
                .clip(RoundedCornerShape(12.dp))
                .background(p.surface)
                .padding(12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // weight(1f) lets the text column take the width left over after the switch and the
            // button.
            Column(Modifier.weight(1f)) {
                Text(r.merchant, color = p.ink, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                // Any kind other than the exact string "expense" is shown as income.
                val kind = if (r.kind == "expense") nl("Expense", "खर्च") else nl("Income", "आम्दानी")
                // Empty when auto-add is off, so the summary then ends after the category, e.g.
                // "Expense · <category label>".
                val auto = if (r.autoAdd) nl(" · adds automatically", " · आफैं थपिन्छ") else ""
                Text(
                    "$kind · ${SmsCategories.label(r.category, AppLanguage.isNepali)}$auto",
                    color = p.ink3, fontSize = 12.sp
                )
            }
            Switch(
                checked = r.autoAdd,
                onCheckedChange = RuleEnabledChange(ctx, r, coroutineScope)
            )
            IconButton(
                onClick = RemoveRuleAction(ctx, coroutineScope, r),
                content = { RemoveIconContent(p)() }
            )
        }
    }
}
