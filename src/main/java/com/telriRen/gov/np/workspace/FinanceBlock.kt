package com.telriRen.gov.np.workspace

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ReceiptLong
import androidx.compose.material.icons.outlined.BarChart
import androidx.compose.material.icons.outlined.KeyboardArrowDown
import androidx.compose.material.icons.outlined.KeyboardArrowUp
import androidx.compose.material.icons.outlined.Payments
import androidx.compose.material.icons.outlined.Share
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telriRen.gov.np.core.nl
import com.telriRen.gov.np.ui.theme.paper

@Composable
fun FinanceBlock(kind: String, config: AddonConfig) {
    val c = LocalWs.current
    val k = paper()
    val ctx = LocalContext.current
    val isExpense = kind == "expense"

    // Keyed on the configured month, so a config change discards the month the user picked.
    var month by remember(config.month) { mutableStateOf(Stats.resolveMonth(config.month)) }
    // A null configured category becomes "", the same value the "All" chip sets.
    var category by remember(config.category) { mutableStateOf(config.category ?: "") }
    var showCharts by remember { mutableStateOf(true) }

    // Passing "" for the document id leaves the query unscoped. Only `docOnly == true` limits it
    // to the current document.
    val (q, reload) = c.entries(
        kind,
        month,
        "",
        if (config.docOnly == true) c.docId else "",
    )
    val all: List<Entry> = q.data ?: emptyList()
    // An empty category means no filter. Headline, charts, CSV and the list all use this filtered
    // list, while the chips are built from the unfiltered one.
    val rows = all.filter { category.isEmpty() || it.category == category }
    val total = Stats.total(rows)

    val title = if (isExpense) nl("Expenses", "खर्च") else nl("Income", "आम्दानी")
    // Day of month to highlight in the bars; only set while viewing the current month.
    val todayDay = if (month == Stats.currentMonth()) Stats.todayIso().drop(8).toIntOrNull() else null
    // Built from `all` rather than `rows`, so choosing a category still leaves the other chips
    // available to switch to.
    val usedCats = Stats.byCategory(all).map { it.first }

    // A month switch resets the "show all" cap.
    var showAll by remember(month) { mutableStateOf(false) }

    AddonCard {
        AddonHeader(
            if (isExpense) Icons.AutoMirrored.Outlined.ReceiptLong else Icons.Outlined.Payments,
            if (isExpense) "expense" else "income",
            title,
            if (config.docOnly == true) nl("Entries from this document", "यो कागजातका प्रविष्टिहरू")
            else nl("All your entries", "तपाईंका सबै प्रविष्टिहरू"),
        ) {
            // Month picker.
            val months = remember { Stats.monthOptions(6) }
            Select(
                modifier = Modifier.widthIn(max = 160.dp),
                value = month,
                onValueChange = { month = it },
                options =
                    months.map {
                        SelectOption(it, Stats.monthLabel(it))
                    },
                placeholder = Stats.monthLabel(month),
                size = "sm",
            )
        }

        // Headline (month + category aware) + income-vs-expense comparison.
        Row(verticalAlignment = Alignment.Top) {
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = (if (category.isNotEmpty()) "${c.catLabel(category)} · "
                    else "") + monthLabelFor(month, c.nepali),
                    color = k.ink3,
                    fontSize = 12.sp,
                )
                Text(
                    text = c.money(total),
                    color = if (isExpense) expenseColor(k) else incomeColor(k),
                    fontSize = 24.sp,
                    fontWeight = FontWeight.Bold,
                )
                Text(
                    text =
                        "${c.num(rows.size)} " +
                            nl(
                                if (rows.size == 1) "entry" else "entries",
                                if (rows.size == 1) "प्रविष्टि" else "प्रविष्टिहरू",
                            ),
                    color = k.ink3,
                    fontSize = 12.sp,
                )
            }
            // Only the income view shows the income-vs-expense comparison. It shares the row width
            // equally with the headline.
            if (!isExpense) {
                IncomeVsExpense(month, Modifier.weight(1f))
            }
        }

        // One-tap add, only for users who can edit.
        if (c.canEdit) {
            // Uses the selected month, so quick entries follow the picker.
            QuickAdd(kind, month)
        }

        // Category donut + daily bars for the selected month.
        if (showCharts && all.isNotEmpty()) {
            val pie = Stats.byCategory(rows).map { Slice(it.first, it.second) }
            Donut(
                pie,
                "$title, ${Stats.monthLabel(month)}",
                { v -> c.money(v, true) },
                { cat -> c.catLabel(cat) },
                nl("Total", "जम्मा"),
            )
            val days = Stats.dailySeries(rows, month)
            DailyBars(
                days,
                month,
                "$title per day, ${Stats.monthLabel(month)}",
                { v -> c.money(v, true) },
                { v -> Money.formatCompact(v, c.nepali) },
                todayDay,
                if (isExpense) expenseColor(k) else incomeColor(k),
            )
        }

        // Category filter chips, chart toggle and CSV export.
        Row(verticalAlignment = Alignment.CenterVertically) {
            Row(
                modifier = Modifier.weight(1f).horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.Top,
            ) {
                WsChip(
                    category.isEmpty(),
                    { category = "" },
                ) { Text(nl("All", "सबै"), color = k.ink3) }
                usedCats.forEach { cat ->
                    val on = category == cat
                    WsChip(
                        on,
                        { category = if (category == cat) "" else cat },
                        { CategoryIcon(cat) },
                    ) {
                        Text(
                            text = c.catLabel(cat),
                            color = k.ink3,
                            maxLines = 1,
                            softWrap = false,
                        )
                    }
                }
            }
            IconButton(
                onClick = { showCharts = !showCharts },
                modifier = Modifier.size(36.dp),
            ) {
                Icon(
                    imageVector = Icons.Outlined.BarChart,
                    contentDescription = nl("Charts", "चार्ट"),
                    tint = if (showCharts) k.brand else k.ink3,
                    modifier = Modifier.size(18.dp),
                )
            }
            // The file name gets "-<category>" only while a filter is active. Categories are
            // written with their English names whatever the display language.
            IconButton(
                onClick = {
                    val catPart = if (category.isNotEmpty()) "-$category" else ""
                    shareCsv(
                        ctx,
                        Stats.toCsv(rows) { Categories.of(it).en },
                        "diginepal-$kind-$month$catPart.csv",
                    )
                },
                modifier = Modifier.size(36.dp),
                enabled = rows.isNotEmpty(),
            ) {
                Icon(
                    imageVector = Icons.Outlined.Share,
                    contentDescription = nl("Export CSV", "CSV डाउनलोड"),
                    tint = if (rows.isNotEmpty()) k.ink3 else k.ink3.copy(alpha = 0.4f),
                    modifier = Modifier.size(18.dp),
                )
            }
        }

        // The error box only replaces the list when nothing has loaded. If earlier data exists, it
        // keeps showing despite a later error. This check must come before the skeleton check,
        // since both cases have null data.
        if (q.error != null && q.data == null) {
            BlockError(
                wsErrorText(q.error, nl("Could not load entries.", "प्रविष्टिहरू लोड गर्न सकिएन।")),
                reload,
            )
            // Returning here skips only the list part. The header, charts and filter row above
            // have already been drawn.
            return@AddonCard
        }
        if (q.data == null) {
            SkeletonRows()
            return@AddonCard
        }
        if (rows.isEmpty()) {
            EmptyNote(
                if (all.isNotEmpty())
                    nl("No entries match these filters.", "यी फिल्टरसँग मिल्ने प्रविष्टि छैन।")
                else if (isExpense)
                    nl(
                        "No spending logged this month yet. Add one above or tell DigiBot \"spent 450 on lunch\".",
                        "यो महिना अझै खर्च छैन। माथि थप्नुहोस् वा DigiBot लाई \"खाना ४५० खर्च\" भन्नुहोस्।",
                    )
                else
                    nl(
                        "No income logged this month yet. Try \"got salary 60000\" in DigiBot.",
                        "यो महिना अझै आम्दानी छैन। DigiBot मा \"got salary 60000\" लेख्नुहोस्।",
                    ),
            )
            return@AddonCard
        }

        // Defaults to 10 and is clamped to 4..20, so a limit of 2 shows 4 rows and a limit of 50
        // shows 20.
        val cap = (config.limit ?: 10).coerceIn(4, 20)
        val shown = if (showAll) rows else rows.take(cap)

        Column(
            verticalArrangement = Arrangement.spacedBy(4.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // Keying by entry id keeps each row's state with its entry when filtering or paging
            // shifts positions.
            shown.forEach { e ->
                key(e.id) { EntryRow(e) }
            }
        }
        // The toggle appears only when entries exceed the cap. `showAll` resets on a month change
        // but survives a category change.
        if (rows.size > cap) {
            TextButton(onClick = { showAll = !showAll }) {
                Icon(
                    imageVector =
                        if (showAll) Icons.Outlined.KeyboardArrowUp else Icons.Outlined.KeyboardArrowDown,
                    contentDescription = null,
                    modifier = Modifier.size(18.dp),
                )
                Spacer(Modifier.width(4.dp))
                Text(
                    (if (showAll) nl("Show less", "कम देखाउनुहोस्")
                    else
                        nl(
                            "Show all ${c.num(rows.size)} entries",
                            "${c.num(rows.size)} प्रविष्टि सबै देखाउनुहोस्",
                        )),
                    color = k.ink3,
                )
            }
        }
    }
}
