package com.telriRen.gov.np.workspace

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telriRen.gov.np.core.nl
import com.telriRen.gov.np.ui.theme.paper

// Schedule editor: lists each instalment row with its number, amount field, due date and a remove button,
// followed by the add control, the running total check and a hint.
@Composable
fun ScheduleEditor(rows: SnapshotStateList<SchedRow>, total: Long?, defStart: String?) {
    val c = paper()
    // A blank amount becomes null, which marks that row's share as one to be worked out from the
    // rest; a missing due date becomes an empty string here.
    val drafts = rows.map { LoanMath.Draft(it.due ?: "", it.amount.takeIf { a -> a.isNotBlank() }?.let { Money.parseAmount(it) }) }
    // The plan is only resolved once a total is known and every row has a due date. Otherwise it
    // is null, so placeholders show plain "Rest" and the total message is empty.
    val plan = if (total != null && rows.all { it.due != null }) LoanMath.resolve(drafts, total) else null

    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        rows.forEachIndexed { i, row ->
            key(row.key) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Box(Modifier.size(24.dp).clip(CircleShape).background(c.surface2), Alignment.Center) {
                        Text(lnum(i + 1), color = c.ink2, fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
                    }
                    Spacer(Modifier.width(8.dp))
                    // Shares are matched to rows by position, so plan items must stay in the same
                    // order as rows.
                    val calcShare = (plan as? LoanMath.Plan.Ok)?.items?.getOrNull(i)?.amountPaisa
                    OutlinedTextField(
                        row.amount, { row.amount = it.take(16) },
                        Modifier.weight(1f),
                        textStyle = LocalTextStyle.current.copy(fontSize = 14.sp),
                        placeholder = {
                            Text(
                                if (row.amount.isBlank() && calcShare != null)
                                    nl("Rest", "बाँकी", "बाकी") + " " + Money.paisaToInput(calcShare)
                                else nl("Rest", "बाँकी", "बाकी"),
                                maxLines = 1, overflow = TextOverflow.Ellipsis
                            )
                        },
                        prefix = { Text("Rs ") },
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                        singleLine = true, shape = RoundedCornerShape(10.dp),
                        colors = wsFieldColors()
                    )
                    Spacer(Modifier.width(8.dp))
                    Column {
                        DateField(row.due, nl("Due date", "तिर्ने मिति", "देय तारीख"),
                            { row.due = it })
                        row.due?.let {
                            val bs = localBs(it)
                            if (bs.isNotEmpty()) Text(bs, Modifier.padding(start = 4.dp, top = 2.dp),
                                color = c.ink3, fontSize = 10.sp)
                        }
                    }
                    // The remove button is hidden on the last remaining row, so it never empties
                    // the list.
                    if (rows.size > 1) {
                        // Keyed on i so the lambda is rebuilt when a removal shifts this row to a
                        // new index; otherwise it would remove the wrong position.
                        val remove: () -> Unit = remember(rows, i) { { rows.removeAt(i) } }
                        IconButton(remove, Modifier.size(32.dp)) {
                            Icon(Icons.Outlined.Close, null, Modifier.size(16.dp), tint = c.ink3)
                        }
                    }
                }
            }
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            val add: () -> Unit = remember(defStart, rows) {
                {
                    // The new due date is 30 days after the last row's date, falling back to
                    // defStart and then today when there is none.
                    val base = rows.lastOrNull()?.due ?: defStart ?: Stats.todayIso()
                    rows.add(SchedRow(due = LoanMath.plusDays(base, 30)))
                }
            }
            // No more than 60 instalments can be added.
            TextButton(add, enabled = rows.size < 60) {
                Icon(Icons.Outlined.Add, null, Modifier.size(16.dp), tint = c.green)
                Spacer(Modifier.width(4.dp))
                Text(nl("Add instalment", "किस्ता थप्नुहोस्", "किस्त जोड़ें"), color = c.green, fontSize = 13.sp)
            }
            Spacer(Modifier.weight(1f))
            if (total != null) {
                // A positive diffPaisa shows as "short" and a negative one as "over", with the
                // absolute amount. For example, 500 shows "short" and -500 shows "over".
                val msg = when (plan) {
                    is LoanMath.Plan.Ok -> nl("Adds up to ${lmoney(total)}", "जम्मा ${lmoney(total)}", "कुल ${lmoney(total)}")
                    is LoanMath.Plan.Mismatch -> nl("${lmoney(kotlin.math.abs(plan.diffPaisa))} ${if (plan.diffPaisa > 0) "short" else "over"}",
                        "${lmoney(kotlin.math.abs(plan.diffPaisa))} ${if (plan.diffPaisa > 0) "कम" else "बढी"}",
                        "${lmoney(kotlin.math.abs(plan.diffPaisa))} ${if (plan.diffPaisa > 0) "कम" else "अधिक"}")
                    is LoanMath.Plan.Over -> nl("Over the total", "जम्माभन्दा बढी", "कुल से अधिक")
                    else -> ""
                }
                // Only a matching plan is drawn in the neutral colour; every other outcome uses
                // the danger colour.
                Text(msg, color = if (plan is LoanMath.Plan.Ok) c.ink3 else c.danger, fontSize = 12.sp)
            }
        }
        Text(
            nl("Leave an amount blank to split the rest equally.",
                "बाँकी बराबर बाँड्न रकम खाली छोड्नुहोस्।",
                "बाकी राशि बराबर बाँटने के लिए राशि खाली छोड़ें।"),
            color = c.ink3, fontSize = 11.sp
        )
    }
}
