/*
 * Shows one kind of finance entry, "expense" or, for any other kind, income, for a chosen month,
 * with a total, charts, category filters, CSV export and an entry list. For editors, it also
 * offers quick add, edit and delete. FinanceBlock holds the month and category filter and loads
 * entries through the workspace context; the filtered rows feed the headline, charts, export and
 * the EntryRow list. QuickAdd and EditEntryDialog keep their form fields in MutableState holders
 * and pass them to quickAddSubmit and saveEdit. Those functions parse the amount, call
 * WorkspaceApi in a coroutine and report back through the context's entryAdded, entryReplaced and
 * entryRemoved. Quick add and delete change the list before the server answers and undo the change
 * on failure, while an edit changes the list only after the server returns the updated entry.
 */
package com.telriRen.gov.np.workspace

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.compose.animation.animateColorAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ReceiptLong
import androidx.compose.material.icons.outlined.BarChart
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material.icons.outlined.KeyboardArrowDown
import androidx.compose.material.icons.outlined.KeyboardArrowUp
import androidx.compose.material.icons.outlined.Payments
import androidx.compose.material.icons.outlined.Savings
import androidx.compose.material.icons.outlined.Share
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SwipeToDismissBox
import androidx.compose.material3.SwipeToDismissBoxValue
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberSwipeToDismissBoxState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.FileProvider
import com.telriRen.gov.np.core.nl
import com.telriRen.gov.np.ui.theme.PaperColors
import com.telriRen.gov.np.ui.theme.paper
import java.io.File
import kotlin.math.abs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The block works on two lists: all is every entry the query returned for the month, and rows is
 * that list narrowed to the chosen category. The total, donut, daily bars, export and entry list
 * use rows. The chip list, the chart check and the choice of empty message use all, so picking one
 * category never hides the other chips.
 */
@Composable
fun FinanceBlock(kind: String, config: AddonConfig) {
    val c = LocalWs.current
    val k = paper()
    val ctx = LocalContext.current
    val isExpense = kind == "expense"

    // The remember is keyed on config.month, so a new configured month resets the picker, while a
    // month the user picked survives recomposition. Stats.resolveMonth turns the configured value
    // into the month string that the query, charts and labels all share.
    var month by remember(config.month) { mutableStateOf(Stats.resolveMonth(config.month)) }
    // An empty string means no category filter. A configured category starts the block filtered,
    // and a change to config.category resets whatever the user chose.
    var category by remember(config.category) { mutableStateOf(config.category ?: "") }
    var showCharts by remember { mutableStateOf(true) }

    // The fourth argument is the document id only when docOnly is true and empty otherwise, which
    // pairs with the "Entries from this document" subtitle below. The returned reload lambda is
    // handed to BlockError so the user can retry after a failed load.
    val (q, reload) = c.entries(
        kind,
        month,
        "",
        if (config.docOnly == true) c.docId else "",
    )
    // q.data stays null until the query first answers. Treating that as an empty list keeps total,
    // rows and chips valid during loading, while the checks near the end still test q.data itself
    // to tell loading apart from an empty month.
    val all: List<Entry> = q.data ?: emptyList()
    val rows = all.filter { category.isEmpty() || it.category == category }
    val total = Stats.total(rows)

    val title = if (isExpense) nl("Expenses", "खर्च") else nl("Income", "आम्दानी")
    // Day of month to highlight in the bars; only set while viewing the current month.
    val todayDay = if (month == Stats.currentMonth()) Stats.todayIso().drop(8).toIntOrNull() else null
    // Chips come from all rather than rows, so every used category stays selectable while a filter
    // is on; their order is the order Stats.byCategory returns.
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
            // The picker offers the six months from Stats.monthOptions, which is remembered once
            // rather than rebuilt on each recomposition. Picking one writes month, which re-runs
            // the entries query and resets showAll.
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
                // The label reads "<category> · <month>" while a filter is on and only the month
                // otherwise, formatted for the current language by monthLabelFor.
                Text(
                    text = (if (category.isNotEmpty()) "${c.catLabel(category)} · "
                    else "") + monthLabelFor(month, c.nepali),
                    color = k.ink3,
                    fontSize = 12.sp,
                )
                // total is summed from rows, so the headline follows the category filter, and its
                // color depends on the kind.
                Text(
                    text = c.money(total),
                    color = if (isExpense) expenseColor(k) else incomeColor(k),
                    fontSize = 24.sp,
                    fontWeight = FontWeight.Bold,
                )
                // The singular is used only for exactly one entry, so an empty filter still reads
                // as "0 entries".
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
            // Only the income view shows the comparison. It loads its own summary for the month,
            // so it ignores the category filter and the docOnly scope.
            if (!isExpense) {
                IncomeVsExpense(month, Modifier.weight(1f))
            }
        }

        // One-tap add, only for users who can edit.
        if (c.canEdit) {
            // QuickAdd receives the block's month so that its default date moves with the month
            // picker.
            QuickAdd(kind, month)
        }

        // Category donut + daily bars for the selected month.
        if (showCharts && all.isNotEmpty()) {
            // Slices come from rows, so with a filter the donut holds a single category. The
            // enclosing check tests all, so the charts stay on screen while a filter is active.
            val pie = Stats.byCategory(rows).map { Slice(it.first, it.second) }
            Donut(
                pie,
                "$title, ${Stats.monthLabel(month)}",
                { v -> c.money(v, true) },
                { cat -> c.catLabel(cat) },
                nl("Total", "जम्मा"),
            )
            // The daily series is built from rows over the whole month. DailyBars gets two
            // formatters, the short money form and Money.formatCompact, plus todayDay, which is
            // null outside the current month so that no bar is highlighted.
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
                // The "All" chip is selected exactly when no filter is set, and tapping it clears
                // the filter.
                WsChip(
                    category.isEmpty(),
                    { category = "" },
                ) { Text(nl("All", "सबै"), color = k.ink3) }
                usedCats.forEach { cat ->
                    val on = category == cat
                    // Tapping the already selected chip clears the filter rather than keeping it,
                    // so each chip works as a toggle.
                    WsChip(
                        on,
                        { category = if (category == cat) "" else cat },
                        { categorySwatch(cat) },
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
            // showCharts is remembered without a key, so hiding the charts survives month and
            // category changes. The icon tint turns green while the charts are shown.
            IconButton(
                onClick = { showCharts = !showCharts },
                modifier = Modifier.size(36.dp),
            ) {
                Icon(
                    imageVector = Icons.Outlined.BarChart,
                    contentDescription = nl("Charts", "चार्ट"),
                    tint = if (showCharts) k.green else k.ink3,
                    modifier = Modifier.size(18.dp),
                )
            }
            // The file name joins the kind, the month and, when filtered, "-<category>"; shareCsv
            // later replaces any unsafe characters. Category columns use the English name from
            // Categories.of. The button is disabled and dimmed while no rows match.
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

        // Order matters here. An error replaces the list only when there is no data at all, so a
        // failed reload keeps showing earlier entries, and null data without an error is the
        // loading state. return@AddonCard ends only the card's content, after the header, charts
        // and filter row are already drawn.
        if (q.error != null && q.data == null) {
            BlockError(
                wsErrorText(q.error, nl("Could not load entries.", "प्रविष्टिहरू लोड गर्न सकिएन।")),
                reload,
            )
            return@AddonCard
        }
        if (q.data == null) {
            SkeletonRows()
            return@AddonCard
        }
        // An empty filtered list gets one of three messages: a filter mismatch when the month has
        // other entries, or otherwise a hint specific to the kind.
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

        // For example, no limit gives a cap of 10, a limit of 2 is raised to 4, and a limit of 50
        // is lowered to 20.
        val cap = (config.limit ?: 10).coerceIn(4, 20)
        val shown = if (showAll) rows else rows.take(cap)

        Column(
            verticalArrangement = Arrangement.spacedBy(4.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // key(e.id) ties each row's remembered editing, delete and swipe state to its entry,
            // so that state does not move to a neighbour when entries are added or removed. A
            // quick-add row whose "tmp-" entry is replaced by the saved one gets a new id and
            // therefore fresh row state.
            shown.forEach { e ->
                key(e.id) { EntryRow(e) }
            }
        }
        // The toggle appears only when rows exceed the cap. For example, 12 rows with a cap of 10
        // show 10 entries and a "Show all 12 entries" button, which reads "Show less" once
        // expanded.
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

internal fun MutableState<String>.readStateString(): String = value
private fun MutableState<String>.readStateStringPrivate(): String = value
internal fun MutableState<Boolean>.readStateFlag(): Boolean = value
private fun MutableState<Boolean>.writeStateFlag(value: Boolean) { this.value = value }
internal fun MutableState<Boolean>.readStateFlag2(): Boolean = value
private fun MutableState<Boolean>.writeStateFlag2(value: Boolean) { this.value = value }
/**
 * Draws income and expense bars for the month, scaled against the larger of the two totals, plus
 * the saved or overspent amount. Nothing is drawn while the summary has no data. maxValue is at
 * least 1, so a month with both totals at zero divides by 1 and both bars sit at the 2% minimum.
 * For example, income 50000 and expense 20000 paisa give bar widths of 1.0 and 0.4.
 */
@Composable
private fun IncomeVsExpense(month: String, modifier: Modifier) {
    val ctx = LocalWs.current
    val colors = paper()
    val (summaryState) = ctx.summary(month)
    val summary = summaryState.data ?: return
    val incomeValue = summary.totals.incomePaisa
    val expenseValue = summary.totals.expensePaisa
    val savingsValue = summary.totals.savingsPaisa
    val maxValue = maxOf(incomeValue, maxOf(expenseValue, 1L)).toFloat()

    Column(modifier = modifier, verticalArrangement = Arrangement.spacedBy(4.dp), horizontalAlignment = Alignment.Start) {
        IncomeVsExpenseBar(colors = colors, ctx = ctx, maxValue = maxValue, label = nl("In", "आय"), amount = incomeValue, barColor = incomeColor(colors))
        IncomeVsExpenseBar(colors = colors, ctx = ctx, maxValue = maxValue, label = nl("Out", "व्यय"), amount = expenseValue, barColor = expenseColor(colors))
        Row(verticalAlignment = Alignment.CenterVertically) {
            // A negative savings total switches the icon, label and color to the overspent form
            // and shows its absolute value. For example, -1500 paisa reads as "Overspent" with the
            // money for 1500.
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
 * Draws one labelled bar. The label column is fixed at 28.dp so that both bars start at the same x
 * position, and the amount text after the bar uses the short money form.
 */
@Composable
private fun IncomeVsExpenseBar(colors: PaperColors, ctx: WsCtx, maxValue: Float, label: String, amount: Long, barColor: Color) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(text = label, modifier = Modifier.width(28.dp), color = colors.ink3, fontSize = 11.sp)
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

/**
 * Inline form for a new entry of the given kind, with amount, date, note and a category from
 * Categories.forKind. The state holders are passed unchanged to quickAddSubmit, which writes busy,
 * error and the cleared fields back from its coroutine. Entries can be submitted from the Add
 * button or from the note field's Done key. The Done handler checks busy itself because the
 * button's enabled flag does not cover the keyboard.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun QuickAdd(kind: String, month: String) {
    val ws = LocalWs.current
    val c = paper()
    val scope = rememberCoroutineScope()
    val cats = Categories.forKind(kind)

    val amountState = remember { mutableStateOf("") }
    val catState = remember { mutableStateOf(if (kind == "expense") "food" else "salary") }
    // This remember is keyed on month. On a month switch the date resets to today in the current
    // month, or to "<month>-01" for any other month, so a date picked by hand is dropped.
    val dateState = remember(month) {
        mutableStateOf(if (month == Stats.currentMonth()) Stats.todayIso() else "$month-01")
    }
    val noteState = remember { mutableStateOf("") }
    val busyState = remember { mutableStateOf(false) }
    val errState = remember { mutableStateOf<String?>(null) }

    Column(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(c.surface2)
            .padding(10.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Row 1 — amount + date side by side.
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Input is cut to 20 characters. No parsing happens while typing; the text becomes
            // paisa only when it is submitted.
            OutlinedTextField(
                value = amountState.value,
                onValueChange = { amountState.value = it.take(20) },
                placeholder = { Text("0") },
                prefix = { Text(if (ws.nepali) "रु " else "Rs ") },
                singleLine = true,
                keyboardOptions = KeyboardOptions(
                    keyboardType = KeyboardType.Decimal,
                    imeAction = ImeAction.Next,
                ),
                shape = RoundedCornerShape(10.dp),
                colors = wsFieldColors(),
                modifier = Modifier.weight(1f),
            )
            // Clearing the date, which arrives as null, falls back to today rather than leaving
            // the field empty; the last argument also passes today's date.
            DateField(
                dateState.value,
                "",
                { dateState.value = it ?: Stats.todayIso() },
                Stats.todayIso(),
            )
        }
        // Row 2 — note.
        OutlinedTextField(
            value = noteState.value,
            onValueChange = { noteState.value = it.take(500) },
            placeholder = {
                Text(
                    if (kind == "expense") nl("What for? (lunch, taxi…)", "केका लागि? (खाना, ट्याक्सी…)")
                    else nl("From? (salary, sale…)", "कहाँबाट? (तलब, बिक्री…)"),
                )
            },
            singleLine = true,
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
            keyboardActions = KeyboardActions(onDone = {
                if (!busyState.value)
                    quickAddSubmit(kind, ws, scope, amountState, errState, busyState, catState, noteState, dateState)
            }),
            shape = RoundedCornerShape(10.dp),
            colors = wsFieldColors(),
            modifier = Modifier.fillMaxWidth(),
        )
        // Row 3 — category chips wrap; submit button on its own line below.
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            cats.forEach { cat ->
                WsChip(
                    selected = catState.value == cat.key,
                    onClick = { catState.value = cat.key },
                    leadingIcon = { quickAddChipIcon(cat) },
                    label = { quickAddChipLabel(cat, c) },
                )
            }
        }
        // Row 4 — error + submit.
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.weight(1f)) {
                FormError(errState.value)
            }
            // The button is disabled while a save is running, so a second tap cannot start a
            // duplicate request.
            PrimaryButton(
                nl("Add", "थप्नुहोस्"),
                onClick = { quickAddSubmit(kind, ws, scope, amountState, errState, busyState, catState, noteState, dateState) },
                enabled = !busyState.value,
            )
        }
    }
}

/**
 * These small accessors let quickAddSubmit read and write the holders that QuickAdd passes in,
 * always taking the value current at the moment of the call.
 */
private fun readAmount(state: MutableState<String>): String = state.value
private fun readCategory(state: MutableState<String>): String = state.value
private fun readNote(state: MutableState<String>): String = state.value
private fun readDate(state: MutableState<String>): String = state.value
private fun readBusy(state: MutableState<Boolean>): Boolean = state.value
private fun readError(state: MutableState<String?>): String? = state.value
private fun setBusy(state: MutableState<Boolean>, v: Boolean) { state.value = v }
private fun setError(state: MutableState<String?>, v: String?) { state.value = v }
private fun setAmount(state: MutableState<String>, v: String) { state.value = v }
private fun setNote(state: MutableState<String>, v: String) { state.value = v }

/** Swatch beside a quick-add category chip. */
@Composable
private fun quickAddChipIcon(cat: Category) = CategorySwatch(cat)

/** A quick-add category chip's name. */
@Composable
private fun quickAddChipLabel(cat: Category, c: PaperColors) = Text(categoryLabel(cat), color = c.ink, fontSize = 12.sp)

/**
 * Validates the typed amount and saves a new manual entry, showing it at once
 * and replacing or removing it when the server answers.
 */
private fun quickAddSubmit(
    kind: String,
    ws: WsCtx,
    scope: CoroutineScope,
    amount: MutableState<String>,
    error: MutableState<String?>,
    busy: MutableState<Boolean>,
    category: MutableState<String>,
    note: MutableState<String>,
    date: MutableState<String>
) {
    // Money.parseAmount yields paisa, or null for text it cannot read. On null, only the error
    // hint changes and nothing is sent.
    val paise = Money.parseAmount(readAmount(amount))
    if (paise == null) {
        setError(error, nl(
            "Enter an amount, for example 450",
            "रकम लेख्नुहोस्, जस्तै ४५०"
        ))
        return
    }
    setError(error, null)
    setBusy(busy, true)
    // One timestamp fills id, createdMs and updatedMs. The "tmp-" id keeps this placeholder's list
    // key apart until entryReplaced swaps in the saved entry.
    val now = System.currentTimeMillis()
    val optimistic = Entry(
        id = "tmp-${now}",
        kind = kind,
        amountPaisa = paise,
        currency = "NPR",
        category = readCategory(category),
        note = readNote(note).trim(),
        occurredOn = readDate(date),
        source = "manual",
        docId = ws.docId,
        createdMs = now,
        updatedMs = now
    )
    // Show instantly; reconcile with the server row (or roll back) below.
    ws.entryAdded(optimistic, refresh = false)
    // The coroutine reads category, note and date again when it builds the request and trims the
    // note the same way, so the saved entry matches the placeholder shown.
    scope.launch {
        try {
            val saved = WorkspaceApi.createEntry(
                kind = kind,
                amountPaisa = paise,
                category = readCategory(category),
                note = readNote(note).trim(),
                occurredOn = readDate(date),
                docId = ws.docId
            )
            // Only a successful save clears the amount and note; category and date keep their
            // values for the next entry.
            ws.entryReplaced(optimistic, saved)
            setAmount(amount, "")
            setNote(note, "")
        } catch (e: Exception) {
            // On failure the placeholder is removed without a refresh and the error text is shown
            // under the form.
            ws.entryRemoved(optimistic, refresh = false)
            setError(error, wsErrorText(e, nl(
                "Could not add that entry.", "प्रविष्टि थप्न सकिएन।"
            )))
        } finally {
            // finally clears busy on both paths, so Add is enabled again whether the save worked
            // or not.
            setBusy(busy, false)
        }
    }
}

// One ledger entry: tap or swipe right to edit, swipe left to delete.
@Composable
private fun EntryRow(entry: Entry) {
    val ctx = LocalWs.current
    val p = paper()
    val scope = rememberCoroutineScope()
    var editing by remember { mutableStateOf(false) }
    var confirmDelete by remember { mutableStateOf(false) }
    val cat = Categories.of(entry.category)

    // Content is a local composable used both as the plain row and as the swipe box's foreground.
    // Its tap opens the editor only for users who can edit and only for entries that are no longer
    // pending.
    @Composable
    fun Content() {
        Row(
            Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp)).background(p.surface)
                .clickable(enabled = ctx.canEdit && !entry.pending) { editing = true }.padding(horizontal = 6.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Column(Modifier.width(40.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                // occurredOn is read as a date in the same form as "<month>-01": drop(8) leaves
                // the two-digit day, for example "07" becomes 7, and text that does not parse
                // shows 0. take(7) gives the month part for Stats.monthShort.
                val day = entry.occurredOn.drop(8).toIntOrNull() ?: 0
                Text(ctx.num(day), color = p.ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                Text(Stats.monthShort(entry.occurredOn.take(7)), color = p.ink3, fontSize = 10.sp)
            }
            Spacer(Modifier.width(8.dp))
            Column(Modifier.weight(1f)) {
                // An empty note falls back to the category label so that the main line is never
                // blank.
                Text(entry.note.ifEmpty { ctx.catLabel(entry.category) }, color = p.ink, fontSize = 14.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Swatch(cat.color, 7.dp); Spacer(Modifier.width(4.dp))
                    Text(ctx.catLabel(entry.category), color = p.ink3, fontSize = 11.sp)
                    if (entry.source == "bot") {
                        Spacer(Modifier.width(6.dp))
                        Icon(WsIcons.bot, null, Modifier.size(11.dp), tint = p.green); Spacer(Modifier.width(2.dp))
                        Text("DigiBot", color = p.green, fontSize = 11.sp)
                    }
                    if (entry.pending) {
                        Spacer(Modifier.width(6.dp)); Text(nl("saving…", "सुरक्षित गर्दै…"), color = p.ink3, fontSize = 11.sp)
                    }
                }
            }
            // Income amounts are green and every other kind uses the normal ink color.
            Text(ctx.money(entry.amountPaisa), color = if (entry.kind == "income") p.green else p.ink, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
        }
    }

    // Read-only or still saving: plain row, no swipe actions and no dialogs.
    if (!ctx.canEdit || entry.pending) { Content(); return }
    else {
        // confirmValueChange turns each swipe into a request: a swipe toward the end opens the
        // editor, and a swipe toward the start asks to confirm the delete.
        val dismissState = rememberSwipeToDismissBoxState(confirmValueChange = { v ->
            when (v) {
                SwipeToDismissBoxValue.StartToEnd -> editing = true
                SwipeToDismissBoxValue.EndToStart -> confirmDelete = true
                else -> {}
            }
            false  // never actually dismiss; the dialogs handle it
        })
        // The background follows dismissDirection while the row is dragged. It shows green with
        // the edit icon on the left for a swipe toward the end, danger red with the delete icon on
        // the right for a swipe toward the start, and surface2 otherwise, with color changes
        // animated.
        SwipeToDismissBox(
            state = dismissState,
            backgroundContent = {
                val dir = dismissState.dismissDirection
                val bg by animateColorAsState(when (dir) {
                    SwipeToDismissBoxValue.StartToEnd -> p.green
                    SwipeToDismissBoxValue.EndToStart -> p.danger
                    else -> p.surface2
                }, label = "swipe")
                Row(Modifier.fillMaxSize().clip(RoundedCornerShape(10.dp)).background(bg).padding(horizontal = 18.dp),
                    horizontalArrangement = if (dir == SwipeToDismissBoxValue.StartToEnd) Arrangement.Start else Arrangement.End,
                    verticalAlignment = Alignment.CenterVertically) {
                    if (dir == SwipeToDismissBoxValue.StartToEnd) Icon(Icons.Outlined.Edit, nl("Edit", "सम्पादन"), tint = Color.White)
                    if (dir == SwipeToDismissBoxValue.EndToStart) Icon(Icons.Outlined.Delete, nl("Delete", "मेटाउनुहोस्"), tint = Color.White)
                }
            }) { Content() }
    }

    // The dialogs are composed after the row. EditEntryDialog clears editing through its onDone
    // callback after a save or a cancel. Confirming a delete closes the dialog before passing the
    // entry to wsDeleteEntry.
    if (editing) EditEntryDialog(entry) { editing = false }
    if (confirmDelete) AlertDialog(onDismissRequest = { confirmDelete = false },
        confirmButton = { TextButton(onClick = { confirmDelete = false; wsDeleteEntry(ctx, entry, saveScope) }) { Text("हटाउँ", color = p.danger) } },
        dismissButton = { TextButton(onClick = { confirmDelete = false }) { Text("रद्द") } },
        title = { Text(nl("Delete this entry?", "यो प्रविष्टि मेटाउने?")) },
        text = { Text("${ctx.money(entry.amountPaisa)} · ${entry.note.ifEmpty { ctx.catLabel(entry.category) }}") })
}

private var MutableState<Boolean>.addState: Boolean
    get() = this.value
    set(v) { this.value = v }

private var MutableState<Boolean>.addKind: Boolean
    get() = this.value
    set(v) { this.value = v }

// Removes the entry right away, then deletes it on the server and reloads; if that fails the entry is added back.
// The delete runs in the editor's save scope: the row's own scope ends as soon as the row leaves the list.
private fun wsDeleteEntry(ctx: WsCtx, e: Entry, scope: CoroutineScope) {
    ctx.entryRemoved(e, refresh = false)
    // A successful delete reloads finance data through refreshFinance. A failure puts the entry
    // back with entryAdded called without the refresh = false that was used for the removal.
    scope.launch { try { WorkspaceApi.deleteEntry(e.id); ctx.refreshFinance() } catch (ex: Exception) { ctx.entryAdded(e) } }
}

// Dialog for editing an existing finance entry: amount, date, note and category.
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun EditEntryDialog(e: Entry, onDone: () -> Unit) {
    val ws = LocalWs.current
    val colors = paper()
    // This scope belongs to the dialog, so closing the dialog while a save is running cancels that
    // save.
    val scope = rememberCoroutineScope()
    // Seeded once from the entry, with paisa turned into input text.
    val amount = remember { mutableStateOf(Money.paisaToInput(e.amountPaisa)) }
    val category = remember { mutableStateOf(e.category) }
    val date = remember { mutableStateOf(e.occurredOn) }
    val note = remember { mutableStateOf(e.note) }
    // error starts as an empty string rather than null and is passed to FormError as it is.
    val error = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }

    // Keep the entry's current category selectable even if it is not among the kind's defaults.
    val options = run {
        // For example, an entry whose category key is not in its kind's default list gets that
        // category appended at the end, so its chip can still show as selected.
        val list = Categories.forKind(e.kind)
        if (list.any { it.key == e.category }) list else (list + Categories.of(e.category))
    }

    AlertDialog(
        onDismissRequest = onDone,
        containerColor = colors.surface,
        title = { Text(nl(if (e.kind == "expense") "Edit expense" else "Edit income", if (e.kind == "expense") "खर्च सम्पादन" else "आम्दानी सम्पादन"), color = colors.ink) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    OutlinedTextField(
                        value = amount.value,
                        onValueChange = { v -> amount.value = v.take(20) },
                        modifier = Modifier.weight(1f),
                        singleLine = true,
                        shape = RoundedCornerShape(10.dp),
                        colors = wsFieldColors(),
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                        placeholder = ComposableSingletonsFinanceBlockKt.lambda_1,
                        prefix = { editEntryCurrencyPrefix(ws) },
                    )
                    // A null date from the picker keeps the previous date, whereas quick add falls
                    // back to today.
                    DateField(date.value, "", { date.value = it ?: date.value })
                }
                OutlinedTextField(
                    value = note.value, onValueChange = { note.value = it.take(500) }, singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(10.dp), colors = wsFieldColors(),
                    placeholder = ComposableSingletonsFinanceBlockKt.lambda_4,
                )
                FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    // The chips read and write the category holder directly, and saveEdit reads
                    // the same holder when it saves.
                    editEntryCategoryChips(options, category, colors)
                }
                FormError(error.value)
            }
        },
        // The dialog closes only after a successful save; on failure busy is cleared so Save can
        // be pressed again.
        confirmButton = { editEntrySaveButton(scope, amount, error, busy, e, ws, onDone, category, date, note, colors) },
        dismissButton = { TextButton(onClick = onDone) { editEntryCancelLabel(colors) } },
    )
}

private fun readEditAmount(state: MutableState<String>): String = state.value

internal fun readEditCategory(state: MutableState<String>): String = state.value

private fun readEditDate(state: MutableState<String>): String = state.value

private fun readEditNote(state: MutableState<String>): String = state.value

private fun readEditError(state: MutableState<String>): String = state.value

internal fun readEditBusy(state: MutableState<Boolean>): Boolean = state.value

private fun setEditBusy(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * Parses the edited amount, then sends the update and replaces the entry in the context only after
 * the server returns it, so the list never shows an unsaved edit. An unreadable amount sets the
 * error and returns without touching busy. onSaved runs only after the replacement has been made.
 */
internal fun saveEdit(
    scope: CoroutineScope,
    entry: Entry,
    eAmount: MutableState<String>,
    eCategory: MutableState<String>,
    eDate: MutableState<String>,
    eNote: MutableState<String>,
    eError: MutableState<String>,
    eBusy: MutableState<Boolean>,
    onSaved: () -> Unit,
    ws: WsCtx,
) {
    val paise = Money.parseAmount(readEditAmount(eAmount))
    if (paise == null) {
        setEditError(eError, nl("Enter a valid amount", "मान्य रकम लेख्नुहोस्"))
        return
    }
    setEditBusy(eBusy, true)
    scope.launch {
        // Failures while saving or applying the update are reported in the dialog.
        try {
            val updated = WorkspaceApi.updateEntry(
                entry.id, paise, readEditCategory(eCategory), readEditDate(eDate),
                readEditNote(eNote).trim(),
            )
            ws.entryReplaced(entry, updated)
            onSaved()
        } catch (e: Exception) {
            setEditError(eError, wsErrorText(e, nl("Could not save.", "सुरक्षित गर्न सकिएन।")))
            setEditBusy(eBusy, false)
        }
    }
}

/**
 * Write the CSV to app cache and hand it to the system share intent through a
 * FileProvider URI. The content is prefixed with a UTF-8 BOM.
 */
fun shareCsv(ctx: Context, csv: String, fileName: String) {
    // runCatching covers every step, so any exception ends in the toast. That includes writing the
    // file, FileProvider.getUriForFile, which throws when the authority or path is not set up for
    // the provider, and startActivity.
    runCatching {
        val dir = File(ctx.cacheDir, "workspace").apply { mkdirs() }
        // Delete earlier CSV exports
        dir.listFiles()?.filter { it.name.endsWith(".csv") }?.forEach { it.delete() }
        // Any character outside letters, digits, dot, underscore and dash becomes an underscore,
        // so a category such as "a b" gives "a_b" in the file name.
        val safe = fileName.replace(Regex("[^A-Za-z0-9._-]"), "_")
        val file = File(dir, safe)
        file.writeText("\uFEFF$csv", Charsets.UTF_8) // BOM + content
        // The authority must match a FileProvider declared for this package, and the cache
        // "workspace" folder must be among its shared paths, or getUriForFile throws.
        val uri: Uri = FileProvider.getUriForFile(
            ctx, "${ctx.packageName}.fileprovider", file,
        )
        val send = Intent(Intent.ACTION_SEND).apply {
            type = "text/csv"
            putExtra(Intent.EXTRA_STREAM, uri)
            putExtra(Intent.EXTRA_SUBJECT, safe)
            // The read grant lets the app chosen in the share sheet open the content URI, since
            // the file lives in this app's private cache.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        // FLAG_ACTIVITY_NEW_TASK is needed because ctx may not be an Activity, and starting an
        // activity from any other kind of context requires it.
        ctx.startActivity(
            Intent.createChooser(send, nl("Export CSV", "CSV निर्यात")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
    }.onFailure {
        Toast.makeText(
            ctx,
            nl("Could not export the CSV.", "CSV निर्यात गर्न सकिएन।"),
            Toast.LENGTH_SHORT,
        ).show()
    }
}

internal fun setFinanceBlockValue(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setFinanceBlockFilter(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setQuickAddAmount(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setQuickAddCategory(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setQuickAddDate(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setQuickAddNote(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setQuickAddError(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setEditAmount(state: MutableState<String>, value: String) {
    state.value = value
}

internal fun setEditCategory(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setEditDate(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setEditNote(state: MutableState<String>, value: String) {
    state.value = value
}

/**
 * saveEdit uses this setter both for the invalid amount hint and for the server error text, which
 * the dialog shows through FormError.
 */
private fun setEditError(state: MutableState<String>, value: String) {
    state.value = value
}
