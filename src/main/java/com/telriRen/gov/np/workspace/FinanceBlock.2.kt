package com.telriRen.gov.np.workspace

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Savings
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telriRen.gov.np.core.nl
import com.telriRen.gov.np.ui.theme.PaperColors
import com.telriRen.gov.np.ui.theme.paper
import kotlin.math.abs

internal fun MutableState<String>.readStateString(): String = value
private fun MutableState<String>.readStateStringPrivate(): String = value
internal fun MutableState<Boolean>.readStateFlag(): Boolean = value
private fun MutableState<Boolean>.writeStateFlag(value: Boolean) { this.value = value }
internal fun MutableState<Boolean>.readStateFlag2(): Boolean = value
private fun MutableState<Boolean>.writeStateFlag2(value: Boolean) { this.value = value }
/**
 * Shows income and expense bars for one month, then the saved or overspent amount.
 */
@Composable
private fun IncomeVsExpense(month: String, modifier: Modifier) {
    val ctx = localWs.current
    val colors = paper()
    val (summaryState) = ctx.summary(month)
    // Nothing is drawn until the summary data is available.
    val summary = summaryState.data ?: return
    val incomeValue = summary.totals.incomePaisa
    val expenseValue = summary.totals.expensePaisa
    val savingsValue = summary.totals.savingsPaisa
    // Both bars share one scale, the larger of income and expense, floored at 1 so the division
    // below never divides by zero. For example, income 5000 and expense 2000 give bars of 1.0 and
    // 0.4. When both are zero, each bar falls to its 2% minimum.
    val maxValue = maxOf(incomeValue, maxOf(expenseValue, 1L)).toFloat()

    Column(modifier = modifier, verticalArrangement = Arrangement.spacedBy(4.dp), horizontalAlignment = Alignment.Start) {
        IncomeVsExpenseBar(colors = colors, ctx = ctx, maxValue = maxValue, label = nl("In", "आय"), amount = incomeValue, barColor = incomeColor(colors))
        IncomeVsExpenseBar(colors = colors, ctx = ctx, maxValue = maxValue, label = nl("Out", "व्यय"), amount = expenseValue, barColor = expenseColor(colors))
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Negative savings means expense exceeded income. The label switches to "Overspent"
            // and the amount is shown through abs, so it never carries a minus sign.
            val savingsColor = if (savingsValue < 0) colors.danger else colors.green
            Icon(Icons.Outlined.Savings, contentDescription = null, modifier = Modifier.size(14.dp), tint = savingsColor)
            Spacer(Modifier.width(4.dp))
            Text(
                text = nl(if (savingsValue < 0) "Overspent" else "Saved", if (savingsValue < 0) "बढी खर्च" else "बचत") + " " + ctx.money(abs(savingsValue), true),
                color = if (savingsValue < 0) colors.danger else colors.green,
                fontSize = 12.sp,
                fontWeight = FontWeight.Medium,
            )
        }
    }
}

/**
 * Draws one labelled bar, with its fill scaled by amount / maxValue.
 */
@Composable
private fun IncomeVsExpenseBar(colors: PaperColors, ctx: WsCtx, maxValue: Float, label: String, amount: Long, barColor: Color) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(text = label, modifier = Modifier.width(28.dp), color = colors.ink3, fontSize = 11.sp)
        // The track takes whatever row width is left between the fixed 28dp label and the amount
        // text.
        Box(modifier = Modifier.weight(1f).height(8.dp), contentAlignment = Alignment.TopStart) {
            // Bar length is the amount relative to the larger total, never drawn thinner than 2%.
            Box(
                modifier = Modifier
                    .fillMaxWidth((amount / maxValue).coerceIn(0.02f, 1f))
                    .fillMaxHeight()
                    .clip(RoundedCornerShape(4.dp))
                    .background(barColor)
            )
        }
        Spacer(Modifier.width(6.dp))
        Text(text = ctx.money(amount, true), color = colors.ink2, fontSize = 11.sp)
    }
}
