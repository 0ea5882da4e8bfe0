/*
 * Shows one month's spending summary inside an AddonCard: the month sits in remembered state, and
 * `ctx.summary(month)` returns that month's result plus a `reload` callback. If there is an error
 * and no data, only a retry row appears. Otherwise two rows of Kpi tiles are drawn, each showing a
 * placeholder bar until data arrives. Then come an optional loans row, a chart when the month has
 * entries, or an empty note when it has none. Every tile goes through the private Kpi composable,
 * so a null value always means "still loading".
 */
package com.telriRen.gov.np.workspace

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ReceiptLong
import androidx.compose.material.icons.outlined.Handshake
import androidx.compose.material.icons.outlined.PieChart
import androidx.compose.material.icons.outlined.Payments
import androidx.compose.material.icons.outlined.Savings
import androidx.compose.material.icons.outlined.TrackChanges
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.telriRen.gov.np.browser.LinkRouter
import com.telriRen.gov.np.core.nl
import com.telriRen.gov.np.ui.theme.paper

import kotlin.math.roundToLong

/**
 * Summary add-on: four KPIs (spent / earned / saved / top category) with
 * their own month navigator, loading placeholders, an error-with-retry row, a
 * category donut or daily-bars chart (honoring the `chart` config), and an
 * empty note when the month has no entries. Renders inside an [AddonCard].
 */
@Composable
fun SummaryBlock(config: AddonConfig) {
    val ctx = LocalWs.current
    val p = paper()

    // Keying `remember` on `config.month` resets the shown month whenever the config changes.
    // Between changes, MonthNav writes to this state, and the new month flows into `ctx.summary`
    // on the next recomposition.
    var month by remember(config.month) { mutableStateOf(Stats.resolveMonth(config.month)) }
    // `reload` is only used by the retry row below; `sum` carries both `data` and `error`.
    val (sum, reload) = ctx.summary(month)
    val data = sum.data
    // Takes the first entry of `expenseByCat` as the top category. It is null while data is null
    // or when the list is empty.
    val topCat = data?.expenseByCat?.firstOrNull()

    // Only the exact string "daily" selects the bar chart. Null and any other value, such as
    // "weekly", fall through to the donut.
    val chartKind = config.chart ?: "category"

    AddonCard {
        // The trailing MonthNav lambda is the only place the user changes `month` after the first
        // composition.
        AddonHeader(
            icon = Icons.Outlined.PieChart,
            toneKey = "summary",
            title = nl("Summary", "सारांश"),
            sub = nl("${Stats.monthLabel(month)} at a glance", "${monthLabelFor(month, ctx.nepali)} एक नजरमा"),
        ) { MonthNav(month) { month = it } }

        // The error row replaces the content only when there is no data. If an error comes with
        // earlier data, the KPIs and charts still render from that data.
        if (sum.error != null && data == null) {
            BlockError(
                text = wsErrorText(sum.error, nl("Could not load the summary.", "सारांश लोड गर्न सकिएन।")),
                onRetry = reload,
            )
            // Returning from the AddonCard lambda skips the KPIs, the loans row, the chart and the
            // empty note.
            return@AddonCard
        }
        val saved = data?.totals?.savingsPaisa ?: 0L
        // While loading, `saved` is 0 and `overspent` is false, so the third tile shows the
        // "Saved" label over a placeholder bar.
        val overspent = data != null && saved < 0L

        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Kpi(
                    icon = Icons.AutoMirrored.Outlined.ReceiptLong,
                    tone = expenseColor(p),
                    label = nl("Spent", "खर्च"),
                    value = data?.let { ctx.money(it.totals.expensePaisa, compact = true) },
                    sub = null,
                    modifier = Modifier.weight(1f),
                )
                Kpi(
                    icon = Icons.Outlined.Payments,
                    tone = incomeColor(p),
                    label = nl("Earned", "आम्दानी"),
                    value = data?.let { ctx.money(it.totals.incomePaisa, compact = true) },
                    sub = null,
                    modifier = Modifier.weight(1f),
                )
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The label flips on the sign of savings, and the value uses `abs`. For example,
                // savingsPaisa −5000 shows as "Overspent" with an amount of 5000.
                val labelEn = if (overspent) "Overspent" else "Saved"
                val labelNe = if (overspent) "बढी खर्च" else "बचत"
                Kpi(
                    icon = Icons.Outlined.Savings,
                    tone = if (overspent) p.danger else Color(0xFF14A3A0),
                    label = nl(labelEn, labelNe),
                    value = data?.let { ctx.money(kotlin.math.abs(it.totals.savingsPaisa), compact = true) },
                    sub = data?.let {
                        // Zero or negative income gives no percentage line, which also avoids
                        // dividing by zero.
                        if (it.totals.incomePaisa <= 0L) {
                            null
                        } else {
                            // Example: savings 2500 on income 10000 gives 0.25 × 100 = 25, shown
                            // as "25% of income". When overspent, the result is negative, so −5000
                            // on 10000 gives −50.
                            val pct = ((it.totals.savingsPaisa.toDouble() / it.totals.incomePaisa) * 100).roundToLong()
                            nl("${ctx.num(pct)}% of income", "आम्दानीको ${ctx.num(pct)}%")
                        }
                    },
                    modifier = Modifier.weight(1f),
                )
                // With data but no categories, the value shows "—" instead of the loading bar, and
                // the sub line is omitted.
                Kpi(
                    icon = Icons.Outlined.TrackChanges,
                    tone = Color(0xFFE8A317),
                    label = nl("Top category", "मुख्य श्रेणी"),
                    value = data?.let { topCat?.let { tc -> ctx.catLabel(tc.category) } ?: "—" },
                    sub = topCat?.let { ctx.money(it.amountPaisa, compact = true) },
                    modifier = Modifier.weight(1f),
                )
            }
        }

        // Money-flow KPI pair — only when there's loan activity:
        // "owed to you" takes the loan tone, "you owe" the warning tone.
        val l = data?.lending
        // The whole loans row is one click target. If `LinkRouter.router` is null, the safe call
        // makes the tap do nothing.
        if (l != null && !l.isEmpty) {
            Row(
                modifier = Modifier
                    .clip(RoundedCornerShape(12.dp))
                    .clickable { LinkRouter.router?.openLoans() },
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Kpi(
                    icon = Icons.Outlined.Handshake,
                    tone = loanTone(p).ink,
                    label = nl("Owed to you", "पाउनुपर्ने", "आपको मिलना है"),
                    value = ctx.money(l.receivablePaisa, compact = true),
                    sub = l.overdueReceivablePaisa?.takeIf { it > 0L }?.let {
                        nl(
                            "${ctx.money(it, compact = true)} overdue",
                            "${ctx.money(it, compact = true)} म्याद नाघेको",
                            "${ctx.money(it, compact = true)} अतिदेय",
                        )
                    },
                    modifier = Modifier.weight(1f),
                )
                // Prefers the summary's own `loanLossPaisa` when it is positive, and otherwise
                // falls back to the lending month's positive `lossPaisa`. For example, 0 and 300
                // give 300; if neither is positive, the sub line is hidden.
                val loss = data?.loanLossPaisa?.takeIf { it > 0L }
                    ?: l.month?.lossPaisa?.takeIf { it > 0L }
                Kpi(
                    icon = Icons.Outlined.Handshake,
                    tone = p.warning,
                    label = nl("You owe", "तिर्नुपर्ने", "आपको चुकाना है"),
                    value = ctx.money(l.payablePaisa, compact = true),
                    sub = loss?.let {
                        nl(
                            "${ctx.money(it, compact = true)} loss this month",
                            "यो महिना ${ctx.money(it, compact = true)} नोक्सान",
                            "इस महीने ${ctx.money(it, compact = true)} नुकसान",
                        )
                    },
                    modifier = Modifier.weight(1f),
                )
            }
        }

        // A chart appears only for a loaded month with at least one entry. While loading, neither
        // a chart nor the empty note is shown.
        if (data != null && data.totals.count > 0L) {
            if (chartKind == "daily") {
                // Each bar is that entry's `expensePaisa` from `data.daily`, in list order.
                DailyBars(
                    values = data.daily.map { it.expensePaisa },
                    month = month,
                    label = "Spending per day, ${Stats.monthLabel(month)}",
                    fmt = { ctx.money(it, compact = true) },
                    compact = { Money.formatCompact(it, ctx.nepali) },
                    markDay = if (month == Stats.currentMonth()) Stats.todayIso().drop(8).toIntOrNull() else null,
                    barColor = expenseColor(p),
                )
            } else {
                // Each category bucket becomes one slice, and `ctx::catLabel` turns the category
                // key into display text.
                Donut(
                    slices = data.expenseByCat.map { b -> Slice(b.category, b.amountPaisa) },
                    label = "Spending by category, ${Stats.monthLabel(month)}",
                    fmt = { ctx.money(it, compact = true) },
                    catLabel = ctx::catLabel,
                    centerTitle = nl("Spent", "खर्च"),
                )
            }
        }

        // This condition and the chart's are mutually exclusive, so a loaded month shows either a
        // chart or this note.
        if (data != null && data.totals.count == 0L) {
            EmptyNote(nl("Nothing logged for ${Stats.monthLabel(month)} yet.", "${monthLabelFor(month, ctx.nepali)} मा अझै केही छैन।"))
        }
    }
}

/** A single KPI tile: icon chip + label, a big value (or a grey placeholder bar), and an optional sub line. */
@Composable
private fun Kpi(icon: ImageVector, tone: Color, label: String, value: String?, sub: String?, modifier: Modifier) {
    val p = paper()
    // Clip, background and border share the same 12dp radius, so the fill and the hairline border
    // follow one outline.
    Column(
        modifier = modifier
            .clip(RoundedCornerShape(12.dp))
            .background(p.surface2)
            .border(0.5.dp, p.border, RoundedCornerShape(12.dp))
            .padding(10.dp),
        verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        // The icon chip carries the tone; the label stays grey.
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(
                modifier = Modifier
                    .size(22.dp)
                    .clip(RoundedCornerShape(7.dp))
                    .background(tone.copy(alpha = 0.16f)),
                contentAlignment = Alignment.Center,
            ) {
                Icon(icon, contentDescription = null, modifier = Modifier.size(13.dp), tint = tone)
            }
            Spacer(Modifier.width(6.dp))
            Text(label, color = p.ink3, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis, softWrap = false)
        }
        // A null value is how callers signal loading. A grey bar at 70% width and 18dp high stands
        // in for the number, keeping the tile close to its loaded height.
        if (value == null) {
            Box(
                Modifier
                    .fillMaxWidth(0.7f)
                    .height(18.dp)
                    .clip(RoundedCornerShape(4.dp))
                    .background(p.border)
            )
        } else {
            Text(value, color = p.ink, fontSize = 17.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis, softWrap = false)
        }
        if (sub != null) {
            Text(sub, color = p.ink3, fontSize = 11.sp, maxLines = 1, softWrap = false)
        }
    }
}
