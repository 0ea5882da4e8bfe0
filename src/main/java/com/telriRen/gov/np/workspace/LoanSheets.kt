/*
 * Builds the bottom sheets and dialogs used to create a loan and to act on an existing one:
 * recording a repayment, changing the schedule, writing off, marking bad debt, disputing,
 * correcting, reopening, deleting, reminding and muting. Instalment schedules pass through three
 * stages. schedRowsFrom turns stored pairs into editable SchedRow lists, ScheduleEditor shows the
 * LoanMath.resolve result live against a total, and schedToItems checks the rows and turns them
 * into LoanDraftItem lists on submit. LoanActionHost reads the pending (action, loan) pair from
 * LoanActionState and opens the matching sheet or runs the matching call. Dismissing or completing
 * an action clears that pair through loanActionClose, either directly or through
 * loanActionChanged. Each sheet keeps its form in remembered MutableState and sets busy before it
 * launches a coroutine submit helper, and SubmitRow disables its button while busy is set.
 */
package com.telriRen.gov.np.workspace

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telriRen.gov.np.core.nl
import com.telriRen.gov.np.ui.theme.paper
import java.time.LocalDate
import java.time.temporal.ChronoUnit
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// Converts stored payment pairs into editable schedule rows, and turns
// editable schedule rows back into loan draft items, checking dates, amounts,
// instalment count and the total against the loan plan.
fun schedRowsFrom(items: List<Pair<String, Long?>>): SnapshotStateList<SchedRow> =
    mutableStateListOf<SchedRow>().also { rows ->
        items.forEach { (due, paisa) ->
            rows.add(SchedRow(amount = paisa?.let { Money.paisaToInput(it) } ?: "", due = due))
        }
    }

/**
 * Returns either (items, null) or (null, message), where the message comes from nl in three
 * languages. The checks run in this order, and the first failure wins: no rows, a row without a
 * date, a date before minIso, an amount that does not parse, more than 60 rows, and finally the
 * LoanMath.resolve check against totalPaisa. When totalPaisa is null, no sum check is made at all.
 */
fun schedToItems(rows: List<SchedRow>, totalPaisa: Long?, minIso: String?): Pair<List<LoanDraftItem>?, String?> {
    if (rows.isEmpty()) return null to nl("Add at least one date.", "कम्तीमा एउटा मिति थप्नुहोस्।", "कम से कम एक तारीख जोड़ें।")
    val out = ArrayList<LoanDraftItem>()
    for (r in rows) {
        // A single undated row rejects the whole schedule. No partial item list is ever returned.
        val d = r.due ?: return null to nl("Pick a date for every row.", "हरेक पङ्क्तिमा मिति छान्नुहोस्।", "हर पंक्ति के लिए तारीख चुनें।")
        // This compares strings, not dates. That matches calendar order only for zero-padded
        // year-month-day text, which is the form genDueDates builds and LocalDate.parse reads. A
        // null minIso skips the check, as ProposeScheduleSheet does.
        if (minIso != null && d < minIso) return null to nl(
            "Due dates can't be before the loan date.",
            "तिर्ने मिति सापटी मितिभन्दा अघि हुन सक्दैन।",
            "देय तारीख उधार की तारीख से पहले नहीं हो सकती।"
        )
        // Only surrounding whitespace is ignored. A row holding just spaces counts as blank and
        // becomes a null amount, not a parse error.
        val text = r.amount.trim()
        // A blank amount stays null so the plan can give it the remainder.
        val amt = if (text.isEmpty()) null else Money.parseAmount(text)
            ?: return null to nl("Check the amounts.", "रकम जाँच गर्नुहोस्।", "राशि जाँचें।")
        // Items keep the row order. LoanMath.resolve and ScheduleEditor's calcShare both match
        // results to rows by that position.
        out.add(LoanDraftItem(d, amt))
    }
    // Counted after every row has passed, so a long list with a bad row reports the bad row first.
    // The 60 matches the limit that ScheduleEditor's add button enforces.
    if (out.size > 60) return null to nl("At most 60 instalments.", "बढीमा ६० किस्ता।", "अधिकतम 60 किस्तें।")
    if (totalPaisa != null) {
        // Only the Over and Mismatch outcomes are treated as errors here. Any other result,
        // including Ok, lets the items through unchanged. The amounts left blank stay null in the
        // returned items rather than being filled with the shares that resolve worked out.
        when (LoanMath.resolve(out.map { LoanMath.Draft(it.dueOn, it.amountPaisa) }, totalPaisa)) {
            is LoanMath.Plan.Over -> return null to nl(
                "The amounts add up to more than ${lmoney(totalPaisa)}.",
                "रकमहरूको जोड ${lmoney(totalPaisa)} भन्दा बढी भयो।",
                "राशियों का जोड़ ${lmoney(totalPaisa)} से अधिक है।"
            )
            is LoanMath.Plan.Mismatch -> return null to nl(
                "The amounts must add up to ${lmoney(totalPaisa)}. Leave one blank to take the rest.",
                "रकमहरूको जोड ${lmoney(totalPaisa)} हुनुपर्छ। बाँकीका लागि एउटा खाली छोड्नुहोस्।",
                "राशियों का जोड़ ${lmoney(totalPaisa)} होना चाहिए। बाकी के लिए एक खाली छोड़ें।"
            )
            else -> {}
        }
    }
    return out to null
}

/**
 * Spread [n] dues evenly between the first and last date.
 */
fun genDueDates(first: String, last: String, n: Int): List<String> {
    // A zero or negative count gives no dates. One date, or a last date that does not sort after
    // the first, collapses the result to the single first date.
    if (n <= 0) return emptyList()
    if (n == 1 || last <= first) return listOf(first)

    // Pads month and day to two digits but leaves the year as it is, so results compare correctly
    // as strings for four-digit years.
    fun iso(value: LocalDate): String = "${value.year}-${value.month.value.toString().padStart(2, '0')}-${value.dayOfMonth.toString().padStart(2, '0')}"

    // If either end does not parse as a LocalDate, the fallback is the first string by itself, not
    // an error.
    val firstDate = runCatching { LocalDate.parse(first) }.getOrNull() ?: return listOf(first)
    val lastDate = runCatching { LocalDate.parse(last) }.getOrNull() ?: return listOf(first)
    // Each offset is span × index / (n − 1), with integer division. For a span of 100 days and n =
    // 4, the offsets are 0, 33, 66 and 100. The last entry always lands exactly on the last date,
    // and gaps can differ by a day.
    return (0..<n).map { index -> iso(firstDate.plusDays(ChronoUnit.DAYS.between(firstDate, lastDate) * index / (n - 1))) }
}

// Schedule editor: lists each instalment row with its number, amount field, due date and a remove button,
// followed by the add control, the running total check and a hint.
@Composable
fun ScheduleEditor(rows: SnapshotStateList<SchedRow>, total: Long?, defStart: String?) {
    // Recomputed on every recomposition, so the placeholders and the status text follow each
    // keystroke and each date pick.
    val c = paper()
    // An amount that fails to parse is treated the same as a blank one here, so it gets a share of
    // the remainder in the preview. schedToItems rejects that same row on submit.
    val drafts = rows.map { LoanMath.Draft(it.due ?: "", it.amount.takeIf { a -> a.isNotBlank() }?.let { Money.parseAmount(it) }) }
    // No plan is computed while any row lacks a date, or when total is null. In that case the
    // placeholders show just "Rest" and the status text is empty.
    val plan = if (total != null && rows.all { it.due != null }) LoanMath.resolve(drafts, total) else null

    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // key(row.key) ties each row's composition to its SchedRow, so removing a middle row does
        // not move field state onto the row below it.
        rows.forEachIndexed { i, row ->
            key(row.key) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Box(Modifier.size(24.dp).clip(CircleShape).background(c.surface2), Alignment.Center) {
                        // Shows the 1-based position, so the numbers shift when a row above is
                        // removed.
                        Text(lnum(i + 1), color = c.ink2, fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
                    }
                    Spacer(Modifier.width(8.dp))
                    // Takes the amount that the Ok plan gave the item at the same index. Any other
                    // plan, or no plan, gives null.
                    val calcShare = (plan as? LoanMath.Plan.Ok)?.items?.getOrNull(i)?.amountPaisa
                    // Edits write straight into the SchedRow, cut to 16 characters, so the list
                    // the parent holds is the form's only state.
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
                        // Picking a date writes it into the row. A cleared date becomes null and
                        // stops the plan until the row has a date again.
                        DateField(row.due, nl("Due date", "तिर्ने मिति", "देय तारीख"),
                            { row.due = it })
                        row.due?.let {
                            // The converted date appears under the picker only when localBs
                            // returns a non-empty string.
                            val bs = localBs(it)
                            if (bs.isNotEmpty()) Text(bs, Modifier.padding(start = 4.dp, top = 2.dp),
                                color = c.ink3, fontSize = 10.sp)
                        }
                    }
                    // The remove button is hidden when only one row is left, so the editor never
                    // empties itself. schedToItems still checks for an empty list.
                    if (rows.size > 1) {
                        // Remembered per (rows, i) so each position keeps a stable lambda that
                        // removes that index.
                        val remove: () -> Unit = remember(rows, i) { { rows.removeAt(i) } }
                        IconButton(remove, Modifier.size(32.dp)) {
                            Icon(Icons.Outlined.Close, null, Modifier.size(16.dp), tint = c.ink3)
                        }
                    }
                }
            }
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The new row is due 30 days after the last row's date. If the last row has none, it
            // uses defStart, and if that is null, today. For example, a last row due 30 days after
            // today gives a new row due 60 days after today.
            val add: () -> Unit = remember(defStart, rows) {
                {
                    val base = rows.lastOrNull()?.due ?: defStart ?: Stats.todayIso()
                    rows.add(SchedRow(due = LoanMath.plusDays(base, 30)))
                }
            }
            // Disabled at 60 rows, the same limit schedToItems rejects beyond.
            TextButton(add, enabled = rows.size < 60) {
                Icon(Icons.Outlined.Add, null, Modifier.size(16.dp), tint = c.green)
                Spacer(Modifier.width(4.dp))
                Text(nl("Add instalment", "किस्ता थप्नुहोस्", "किस्त जोड़ें"), color = c.green, fontSize = 13.sp)
            }
            Spacer(Modifier.weight(1f))
            if (total != null) {
                // A positive diffPaisa shows as short and any other value as over, with the
                // absolute value. A diffPaisa of −2500 reads "lmoney(2500) over". Only the Ok plan
                // uses the muted colour; every other state uses the danger colour.
                val msg = when (plan) {
                    is LoanMath.Plan.Ok -> nl("Adds up to ${lmoney(total)}", "जम्मा ${lmoney(total)}", "कुल ${lmoney(total)}")
                    is LoanMath.Plan.Mismatch -> nl("${lmoney(kotlin.math.abs(plan.diffPaisa))} ${if (plan.diffPaisa > 0) "short" else "over"}",
                        "${lmoney(kotlin.math.abs(plan.diffPaisa))} ${if (plan.diffPaisa > 0) "कम" else "बढी"}",
                        "${lmoney(kotlin.math.abs(plan.diffPaisa))} ${if (plan.diffPaisa > 0) "कम" else "अधिक"}")
                    is LoanMath.Plan.Over -> nl("Over the total", "जम्माभन्दा बढी", "कुल से अधिक")
                    else -> ""
                }
                Text(msg, color = if (plan is LoanMath.Plan.Ok) c.ink3 else c.danger, fontSize = 12.sp)
            }
        }
        // The note about blank amounts appears under every editor, whether or not a total is
        // given.
        Text(
            nl("Leave an amount blank to split the rest equally.",
                "बाँकी बराबर बाँड्न रकम खाली छोड्नुहोस्।",
                "बाकी राशि बराबर बाँटने के लिए राशि खाली छोड़ें।"),
            color = c.ink3, fontSize = 11.sp
        )
    }
}

/** Generic scrollable bottom sheet for the loan modals. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun LoanSheet(title: String, sub: String?, onDismiss: () -> Unit, content: @Composable ColumnScope.() -> Unit) {
    // Each use opens a modal sheet. Its title, optional subtitle and caller content are stacked in
    // one scrolling column with 12 dp gaps.
    val p = paper()
    // skipPartiallyExpanded opens the sheet at full height, without stopping at a half-open state
    // first.
    val state = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    ModalBottomSheet(onDismissRequest = onDismiss, sheetState = state, containerColor = p.bg) {
        // verticalScroll combined with imePadding keeps long forms reachable above the on-screen
        // keyboard.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .imePadding()
                .padding(horizontal = 16.dp)
                .padding(bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Column {
                Text(title, color = p.ink, fontSize = 19.sp, fontWeight = FontWeight.Bold)
                if (sub != null) Text(sub, color = p.ink3, fontSize = 13.sp)
            }
            // Callers put FormError and SubmitRow inside content, so both scroll with the form.
            content()
        }
    }
}

@Composable fun FieldLabel(text: String) {
    // Small medium-weight caption in the theme's secondary ink.
    Text(text, color = paper().ink2, fontSize = 12.sp, fontWeight = FontWeight.Medium)
}

/**
 * Each pair is a key with a visible label. onPick receives the key, and the option whose key
 * equals selected is highlighted. If no key matches, nothing is highlighted.
 */
@Composable fun SegPick(options: List<Pair<String, String>>, selected: String, onPick: (String) -> Unit) {
    val p = paper()
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(p.surface2)
            .padding(3.dp),
    ) {
        options.forEach { (key, label) ->
            val sel = key == selected
            // Every option takes an equal weight, so the segments share the row's width evenly
            // however long the labels are.
            Box(
                modifier = Modifier
                    .weight(1f)
                    .clip(RoundedCornerShape(10.dp))
                    .background(if (sel) p.surface else Color.Transparent)
                    .clickable { onPick(key) }
                    .padding(vertical = 9.dp),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    label,
                    color = if (sel) p.ink else p.ink2,
                    fontSize = 13.sp,
                    fontWeight = if (sel) FontWeight.SemiBold else FontWeight.Medium,
                )
            }
        }
    }
}

/**
 * Cancel and submit are aligned to the end of the row. Submit uses the danger colour when danger
 * is set, and the green colour otherwise.
 */
@Composable
private fun SubmitRow(
    label: String,
    busy: Boolean,
    enabled: Boolean = true,
    danger: Boolean = false,
    onCancel: () -> Unit,
    onSubmit: () -> Unit,
) {
    val p = paper()
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.End,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        TextButton(onClick = onCancel) { Text(nl("Cancel", "रद्द", "रद्द करें"), color = p.ink2) }
        Spacer(Modifier.width(8.dp))
        // Disabled while busy, so a second tap cannot launch another submit before the first one
        // finishes.
        Button(
            onClick = onSubmit,
            enabled = enabled && !busy,
            shape = RoundedCornerShape(12.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = if (danger) p.danger else p.green,
                contentColor = p.onGreen,
                disabledContainerColor = p.surface2,
                disabledContentColor = p.ink3,
            ),
        ) {
            // While busy, a spinner takes the label's place inside the disabled button.
            if (busy) {
                CircularProgressIndicator(
                    Modifier.size(16.dp), color = p.onGreen, strokeWidth = 2.dp,
                )
            } else {
                Text(label, fontWeight = FontWeight.SemiBold)
            }
        }
    }
}

@Composable
private fun AmountField(value: String, onChange: (String) -> Unit, label: String) {
    // Large single-line amount entry with a decimal keyboard. It cuts input to 16 characters
    // before passing it on.
    OutlinedTextField(
        // Input is clamped to 16 characters.
        value = value,
        onValueChange = { onChange(it.take(16)) },
        label = { Text(label) },
        prefix = { Text("Rs ") },
        singleLine = true,
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        colors = wsFieldColors(),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
        textStyle = LocalTextStyle.current.copy(fontSize = 20.sp, fontWeight = FontWeight.SemiBold),
    )
}

// Sheet for recording a new loan: direction, person, amount, dates, interest and repayment.
@Composable
fun NewLoanSheet(initialDirection: String, onDismiss: () -> Unit, onCreated: (Loan) -> Unit) {
    // The form's MutableState holders are kept as objects, not just delegated vars.
    // newLoanSheetSubmit receives those holders so it can read them and write busy and the error.
    val colors = paper()
    val scope = rememberCoroutineScope()

    // direction defaults from initialDirection
    val directionState = remember { mutableStateOf(if (initialDirection == "borrowed") "borrowed" else "lent") }
    var direction by directionState
    val whoState = remember { mutableStateOf("") }
    var who by whoState
    // picked connection, when chosen from the suggestions
    val pickedState = remember { mutableStateOf<LoanPerson?>(null) }
    var picked by pickedState
    var amount by remember { mutableStateOf("") }

    // The lent date starts at today, and its picker below refuses later dates.
    val lentOnState = remember { mutableStateOf(Stats.todayIso()) }
    var lentOn by lentOnState
    val noteState = remember { mutableStateOf("") }
    var note by noteState
    // interest
    var interestOn by remember { mutableStateOf(false) }
    var interest by remember { mutableStateOf("") }
    // Only "full" and "instalments" are set by the picker further down. Any value other than
    // "full" is treated as instalments.
    val modeState = remember { mutableStateOf("full") } // "full" | "instalments"
    var mode by modeState
    // Starts 30 days after today. Unlike lentOn, this can be cleared to null through its
    // DateField.
    val fullDueState = remember { mutableStateOf<String?>(LoanMath.plusDays(Stats.todayIso(), 30)) }
    var fullDue by fullDueState
    val errState = remember { mutableStateOf<String?>(null) }
    val err by errState
    // instalment rows, due 30 and 60 days from today
    val rows = remember {
        mutableStateListOf(
            SchedRow(due = LoanMath.plusDays(Stats.todayIso(), 30)),
            SchedRow(due = LoanMath.plusDays(Stats.todayIso(), 60)),
        )
    }

    // people suggestions shown under the who field, gated on >= 1 char, debounced
    var people by remember { mutableStateOf<List<LoanPerson>>(emptyList()) }
    // Keyed on who and picked, so each edit cancels the running effect during its 250 ms delay.
    // Only a pause in typing reaches LoansApi.people.
    LaunchedEffect(who, picked) {
        val q = who.trim().removePrefix("@")
        // Once a person is picked, or the query is empty after trimming and dropping a leading @,
        // the list is cleared and no request is made.
        if (picked != null || q.length < 1) { people = emptyList(); return@LaunchedEffect }
        delay(250)
        // A failed lookup shows no suggestions instead of an error. At most 6 people are kept.
        people = runCatching { LoansApi.people(q) }.getOrDefault(emptyList()).take(6)
    }

    // submit state and an idempotency key for this sheet
    val busyState = remember { mutableStateOf(false) }
    val busy by busyState
    // Remembered once per sheet, so repeated submits from this sheet send the same key.
    val idem = remember { LoanMath.newIdempotencyKey() }

    val n = Money.parseAmount(amount)
    // Interest turned off means 0 basis points. A rate that does not parse gives null, which sets
    // the interest amount to 0 below.
    val bps = if (!interestOn) 0 else LoanMath.bpsFromPercent(interest)
    // The interest period ends at the full due date, or at the last instalment date among the rows
    // that have one.
    val effectiveDue = if (mode == "full") fullDue else LoanMath.lastDue(rows.mapNotNull { it.due })
    // For example, a principal of 100000 paisa plus any interest gives total. total stays null
    // until the amount parses, so ScheduleEditor shows no sum check before then.
    val intAmt = if (n != null && bps != null) LoanMath.simpleInterest(n, bps, lentOn, effectiveDue) else 0L
    val total = if (n != null) n + intAmt else null

    LoanSheet(
        title = nl("New loan", "नयाँ सापटी", "नया उधार"),
        sub = nl("Keep track of money you lend or borrow. Linked people see the same record.",
            "दिएको वा लिएको पैसाको हिसाब राख्नुहोस्। जोडिएका व्यक्तिले पनि उही विवरण देख्छन्।",
            "दिए या लिए गए पैसे का हिसाब रखें। जुड़े हुए लोग वही रिकॉर्ड देखते हैं।"),
        onDismiss = onDismiss,
    ) {
        // Direction
        SegPick(
            options = listOf("lent" to nl("I lent (Borrowed to)", "मैले दिएँ", "मैंने दिया"),
                "borrowed" to nl("I borrowed (Borrowed from)", "मैले लिएँ", "मैंने लिया")),
            selected = direction,
            onPick = { direction = it },
        )
        // Person
        FieldLabel(if (direction == "lent") nl("Who did you lend to?", "कसलाई दिनुभयो?", "किसे दिया?")
            else nl("Who did you borrow from?", "कोबाट लिनुभयो?", "किससे लिया?"))
        // Copied into a local so the smart cast to non-null holds inside the card below.
        val selected = picked
        if (selected != null) {
            Row(
                Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp))
                    .background(colors.greenTint)
                    .border(1.dp, colors.green.copy(alpha = 0.5f), RoundedCornerShape(12.dp))
                    .padding(10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The avatar is drawn for the picked person as a linked party, with the side taken
                // from the current direction.
                LoanAvatar(LoanParty(true, selected.handle, selected.name, selected.publicId), direction == "lent", 34)
                Spacer(Modifier.width(10.dp))
                Column(Modifier.weight(1f)) {
                    Text(selected.name.ifBlank { "@${selected.handle}" }, color = colors.ink, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                    Text(
                        (if (selected.handle.isNotEmpty()) "@${selected.handle} · " else "") +
                            nl("They will be asked to acknowledge", "उहाँलाई स्वीकृति माग्न पठाइनेछ", "उनसे स्वीकृति माँगी जाएगी"),
                        color = colors.ink2, fontSize = 12.sp, overflow = TextOverflow.Ellipsis, maxLines = 1)
                }
                // Clearing the pick also empties the text, and the suggestion effect then restarts
                // with an empty query.
                IconButton(onClick = { picked = null; who = "" }) {
                    Icon(Icons.Default.Close, contentDescription = null, tint = colors.ink2)
                }
            }
        } else {
            // Typing is cut to 80 characters. Each change restarts the debounced lookup above.
            OutlinedTextField(
                value = who,
                onValueChange = { who = it.take(80) },
                modifier = Modifier.fillMaxWidth(),
                placeholder = { Text(nl("Name or @handle", "नाम वा @handle", "नाम या @handle")) },
                leadingIcon = { Icon(Icons.Default.Person, contentDescription = null, tint = colors.ink3) },
                singleLine = true,
                shape = RoundedCornerShape(12.dp),
                colors = wsFieldColors(),
            )
            if (people.isNotEmpty()) {
                Column(
                    Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp))
                        .background(colors.surface).border(0.5.dp, colors.border, RoundedCornerShape(12.dp)),
                ) {
                    people.forEach { pp ->
                        Row(
                            Modifier.fillMaxWidth().clickable { picked = pp; people = emptyList() }
                                .padding(horizontal = 12.dp, vertical = 9.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            LoanAvatar(LoanParty(true, pp.handle, pp.name, pp.publicId), direction == "lent", 30)
                            Spacer(Modifier.width(10.dp))
                            Column(Modifier.weight(1f)) {
                                Text(pp.name.ifBlank { "@${pp.handle}" }, color = colors.ink, fontSize = 14.sp, fontWeight = FontWeight.Medium, maxLines = 1)
                                if (pp.handle.isNotEmpty()) Text("@${pp.handle}", color = colors.ink3, fontSize = 12.sp)
                            }
                        }
                    }
                }
            } else if (who.isNotBlank() && LoanMath.classifyPerson(who) is LoanMath.Who.Name) {
                Text(
                    nl("Not on your connections? It stays private to you, saved with just the name.",
                        "जडानमा छैन? नाम मात्र राखेर तपाईंसँग मात्र रहन्छ।",
                        "कनेक्शन में नहीं? केवल नाम के साथ आपके पास निजी रहेगा।"),
                    color = colors.ink3, fontSize = 12.sp,
                )
            }
        }
        AmountField(amount, { amount = it }, nl("Amount", "रकम", "राशि"))
        // Date
        Row(verticalAlignment = Alignment.CenterVertically) {
            FieldLabel(
                if (direction == "lent") nl("Date lent", "दिएको मिति", "देने की तारीख")
                else nl("Date borrowed", "लिएको मिति", "लेने की तारीख"),
            )
            Spacer(Modifier.weight(1f))
            // A cleared pick is ignored, so lentOn is never null. maxIso stops dates later than
            // today.
            DateField(value = lentOn, placeholder = "", onPick = { if (it != null) lentOn = it }, maxIso = Stats.todayIso())
        }
        // Note
        OutlinedTextField(
            value = note,
            onValueChange = { note = it.take(500) },
            modifier = Modifier.fillMaxWidth(),
            label = { Text(nl("Note", "टिप्पणी", "नोट")) },
            singleLine = false,
            maxLines = 3,
            shape = RoundedCornerShape(12.dp),
            colors = wsFieldColors(),
        )
        // Interest
        Row(Modifier.fillMaxWidth().clickable { interestOn = !interestOn }, verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(nl("Interest", "ब्याज", "ब्याज"), color = colors.ink, fontSize = 14.sp, fontWeight = FontWeight.Medium)
                Text(nl("Simple yearly rate, up to the last due date", "अन्तिम मितिसम्म साधारण वार्षिक दर", "अंतिम तारीख तक साधारण वार्षिक दर"),
                    color = colors.ink3, fontSize = 12.sp)
            }
            Switch(checked = interestOn, onCheckedChange = { interestOn = it },
                colors = SwitchDefaults.colors(checkedThumbColor = colors.onGreen, checkedTrackColor = colors.green))
        }
        if (interestOn) {
            OutlinedTextField(
                value = interest,
                onValueChange = { interest = it.take(6) },
                modifier = Modifier.fillMaxWidth(),
                label = { Text(nl("Yearly rate", "वार्षिक दर", "वार्षिक दर")) },
                suffix = { Text("%") },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                singleLine = true,
                shape = RoundedCornerShape(12.dp),
                colors = wsFieldColors(),
            )
            // The interest summary appears only once a positive interest amount and a total have
            // both been worked out.
            if (intAmt > 0L && total != null) {
                Text(
                    nl("Interest ${lmoney(intAmt)} · total due ${lmoney(total)}",
                        "ब्याज ${lmoney(intAmt)} · जम्मा ${lmoney(total)}",
                        "ब्याज ${lmoney(intAmt)} · कुल देय ${lmoney(total)}"),
                    color = colors.ink2, fontSize = 12.sp,
                )
            }
        }
        // Paying back
        FieldLabel(nl("Paying back", "फिर्ता", "वापसी"))
        SegPick(
            options = listOf("full" to nl("All at once", "एकैपटक", "एक बार में"),
                "instalments" to nl("In instalments", "किस्तामा", "किस्तों में")),
            selected = mode,
            onPick = { mode = it },
        )
        if (mode == "full") {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(nl("Due on", "तिर्ने मिति", "देय तिथि"), Modifier.weight(1f), color = colors.ink2, fontSize = 13.sp)
                Column(horizontalAlignment = Alignment.End) {
                    DateField(value = fullDue, placeholder = nl("Pick a date", "मिति छान्नुहोस्", "तारीख चुनें"),
                        onPick = { fullDue = it })
                    fullDue?.let { iso ->
                        val local = localBs(iso)
                        if (local.isNotEmpty()) Text(local, Modifier.padding(top = 2.dp), color = colors.ink3, fontSize = 11.sp)
                    }
                }
            }
        } else {
            // The instalment editor checks against principal plus interest, and new rows count 30
            // days on from the lent date when the list is empty.
            ScheduleEditor(rows, total, lentOn)
        }
        FormError(err)
        val label = nl("Save loan", "सापटी सुरक्षित गर्नुहोस्", "उधार सहेजें")
        // Submitting hands every state holder, the parsed amount and rate, the rows and the
        // idempotency key to newLoanSheetSubmit. The parsed values come from this composition.
        SubmitRow(label, busy, onCancel = onDismiss) {
            newLoanSheetSubmit(scope, pickedState, whoState, directionState, n, lentOnState, noteState, bps, modeState, rows,
                fullDueState, busyState, errState, idem, onCreated)
        }
    }
}

private fun repaymentSheetLambda85(state: MutableState<String>): String {
    return state.value
}

internal fun repaymentSheetLambda88(state: MutableState<String>): String {
    return state.value
}

internal fun repaymentSheetLambda91(state: MutableState<String>): String {
    return state.value
}

private fun repaymentSheetLambda94(state: MutableState<String>): String {
    return state.value
}

private fun repaymentSheetLambda97(state: MutableState<Boolean>): Boolean {
    return state.value
}

internal fun repaymentSheetLambda98(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}


/** Asks for a reason and passes it to [onSubmit]; a blank reason is only allowed when not [required]. */
@Composable
fun ReasonSheet(
    title: String, sub: String, cta: String, danger: Boolean, required: Boolean,
    onDismiss: () -> Unit, onSubmit: suspend (String) -> Loan, onDone: (Loan) -> Unit,
) {
    // Reason text, error and busy are separate holders, read and written only through the small
    // helpers below the sheet.
    val scope = rememberCoroutineScope()
    val reason = remember { mutableStateOf("") }
    val err = remember { mutableStateOf<String?>(null) }
    val busy = remember { mutableStateOf(false) }

    // Sets busy and clears the old error before launching. The text is read at launch time and
    // passed as a plain string to reasonSubmit, which receives err and busy along with onSubmit
    // and onDone.
    fun submit() {
        setReasonBusy(busy, true)
        setReasonError(err, null)
        scope.launch {
            reasonSubmit(reasonText(reason), err, busy, onSubmit, onDone)
        }
    }
    // title, sub and onDismiss go to LoanSheet by position.
    LoanSheet(title, sub, onDismiss) {
        // The reason is cut to 500 characters and is shown as 2 to 5 lines.
        OutlinedTextField(
            value = reasonText(reason), onValueChange = { setReasonText(reason, it.take(500)) },
            modifier = Modifier.fillMaxWidth(), label = { ReasonLabel(required) }, singleLine = false,
            maxLines = 5, minLines = 2, shape = RoundedCornerShape(12.dp), colors = wsFieldColors(),
        )
        FormError(reasonError(err))
        // When required is set, submit stays disabled until the reason has a non-blank character.
        // When it is not set, an empty reason can be sent.
        SubmitRow(
            label = cta, busy = reasonBusy(busy), enabled = !required || reasonText(reason).isNotBlank(),
            danger = danger, onCancel = onDismiss, onSubmit = ::submit,
        )
    }
}

/**
 * One-line setters for the reason and reopen sheets' state holders.
 */
private fun setReasonText(state: MutableState<String>, value: String) { state.value = value }
private fun setReasonError(state: MutableState<String?>, value: String?) { state.value = value }
private fun setReopenAmount(state: MutableState<String>, value: String) { state.value = value }
private fun setReopenNote(state: MutableState<String>, value: String) { state.value = value }
private fun setReopenError(state: MutableState<String?>, value: String?) { state.value = value }
private fun setReopenBusy(state: MutableState<Boolean>, value: Boolean) { state.value = value }

/**
 * Reads the current reason text. It is also used to build the enabled flag on each recomposition.
 */
internal fun reasonText(state: MutableState<String>): String {
    return state.value
}

private fun reasonError(state: MutableState<String?>): String? {
    return state.value
}

private fun reasonBusy(state: MutableState<Boolean>): Boolean {
    return state.value
}

/**
 * Sets or clears the reason sheet's busy flag.
 */
internal fun setReasonBusy(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}



/** Correct the amount or note of a loan and resend it for acknowledgement. */
@Composable
fun ReopenSheet(loan: Loan, onDismiss: () -> Unit, onDone: (Loan) -> Unit) {
    val scope = rememberCoroutineScope()
    // Prefilled from the loan's current amount and note, so an untouched form resends the same
    // values.
    val amount = remember { mutableStateOf(Money.paisaToInput(loan.amountPaisa)) }
    val note = remember { mutableStateOf(loan.note) }
    val err = remember { mutableStateOf<String?>(null) }
    val busy = remember { mutableStateOf(false) }

    // Stops with a message if the amount does not parse, without touching busy. Otherwise it sets
    // busy, clears the error and hands the parsed paisa and current note to reopenSubmit.
    fun submit() {
        val paisa = Money.parseAmount(reopenAmount(amount))
        if (paisa == null) {
            setReopenError(
                err, nl(
                    "Enter the amount.", "रकम लेख्नुहोस्।", "राशि दर्ज करें।"
                )
            )
            return
        }
        setReopenBusy(busy, true)
        setReopenError(err, null)
        scope.launch {
            reopenSubmit(loan, paisa, reopenNote(note), err, busy, onDone)
        }
    }
    // The subtitle quotes the loan's reason when one exists. Without one, the sheet has no
    // subtitle.
    LoanSheet(nl(
        "Correct and resend",
        "सच्याएर फेरि पठाउनुहोस्",
        "सुधार कर फिर से भेजें"
    ),
        loan.reason?.let {
            nl(
                "They said: $it", "उहाँले भन्नुभयो: $it", "उन्होंने कहा: $it"
            )
        },
        onDismiss) {
        AmountField(
            reopenAmount(amount), { setReopenAmount(amount, it) },
            nl(
                "Amount", "रकम", "राशि"
            ))
        // The note is cut to 500 characters and uses the same label as an optional reason.
        OutlinedTextField(
            reopenNote(note), { setReopenNote(note, it.take(500)) },
            Modifier.fillMaxWidth(), label = { ReasonLabel(false) }, singleLine = false, maxLines = 3,
            shape = RoundedCornerShape(12.dp), colors = wsFieldColors(),
        )
        FormError(reopenError(err))
        SubmitRow(
            nl(
                "Resend for acknowledgement",
                "स्वीकृतिका लागि फेरि पठाउनुहोस्",
                "स्वीकृति के लिए फिर भेजें"
            ), reopenBusy(busy), onCancel = onDismiss, onSubmit = ::submit,
        )
    }
}

/**
 * Read accessors for the reopen sheet's state holders.
 */
private fun reopenAmount(state: MutableState<String>): String {
    return state.value
}

internal fun reopenNote(state: MutableState<String>): String {
    return state.value
}

private fun reopenError(state: MutableState<String?>): String? {
    return state.value
}

private fun reopenBusy(state: MutableState<Boolean>): Boolean {
    return state.value
}


@Composable
fun ProposeScheduleSheet(loan: Loan, onDismiss: () -> Unit, onDone: (Loan) -> Unit) {
    val p = paper()
    val scope = rememberCoroutineScope()
    // Only entries whose status is not "paid" are carried into the editor.
    val open = loan.schedule.filter { it.status != "paid" }
    // Remembered once, so later changes to the loan do not reset rows the user is editing.
    val rows = remember {
        if (open.isEmpty()) {
            // With nothing open, the editor starts with one row due 30 days after today and no
            // amount.
            mutableStateListOf(SchedRow(due = LoanMath.plusDays(Stats.todayIso(), 30L)))
        } else {
            // The last open instalment gets no fixed amount.
            schedRowsFrom(open.mapIndexed { i, it ->
                it.dueOn to if (i == open.lastIndex) null else it.amountPaisa - it.paidPaisa
            })
        }
    }
    val errState = remember { mutableStateOf<String?>(null) }
    var err by errState
    val busyState = remember { mutableStateOf(false) }
    var busy by busyState
    // Unlinked parties, or loans still awaiting acknowledgement, take the new schedule directly.
    val applied = !loan.party.linked || loan.state == "pending_ack"
    LoanSheet(
        nl(
            "Change schedule",
            "\u0924\u093e\u0932\u093f\u0915\u093e \u092c\u0926\u0932\u094d\u0928\u0941\u0939\u094b\u0938\u094d",
            "\u0905\u0928\u0941\u0938\u0942\u091a\u0940 \u092c\u0926\u0932\u0947\u0902"
        ),
        nl(
            "Covers the " + lmoney(loan.outstandingPaisa) + " still outstanding.",
            "\u092c\u093e\u0901\u0915\u0940 " + lmoney(loan.outstandingPaisa) + " \u0915\u093e \u0932\u093e\u0917\u093f\u0964",
            "\u092c\u0915\u093e\u092f\u093e " + lmoney(loan.outstandingPaisa) + " \u0915\u0947 \u0932\u093f\u090f\u0964"
        ),
        onDismiss,
    ) {
        // With interest on the loan, no total is passed, so the editor shows no sum check. Without
        // interest, rows must add up to the outstanding amount.
        ScheduleEditor(rows, if (loan.interestBps > 0) null else loan.outstandingPaisa, null)
        if (!applied) {
            Text(
                nl(
                    loan.party.title + " will be asked to accept the new schedule.",
                    loan.party.title + " \u0932\u093e\u0908 \u0928\u092f\u093e\u0901 \u0924\u093e\u0932\u093f\u0915\u093e \u0938\u094d\u0935\u0940\u0915\u093e\u0930 \u0917\u0930\u094d\u0928 \u092d\u0928\u093f\u0928\u0947\u091b\u0964",
                    loan.party.title + " \u0938\u0947 \u0928\u0908 \u0905\u0928\u0941\u0938\u0942\u091a\u0940 \u0938\u094d\u0935\u0940\u0915\u093e\u0930 \u0915\u0930\u0928\u0947 \u0915\u094b \u0915\u0939\u093e \u091c\u093e\u090f\u0917\u093e\u0964"
                ),
                color = p.ink3, fontSize = 12.sp,
            )
        }
        FormError(err)
        val label = if (applied) nl(
            "Save schedule",
            "\u0924\u093e\u0932\u093f\u0915\u093e \u0938\u0941\u0930\u0915\u094d\u0937\u093f\u0924 \u0917\u0930\u094d\u0928\u0941\u0939\u094b\u0938\u094d",
            "\u0905\u0928\u0941\u0938\u0942\u091a\u0940 \u0938\u0939\u0947\u091c\u0947\u0902"
        ) else nl(
            "Send proposal",
            "\u092a\u094d\u0930\u0938\u094d\u0924\u093e\u0935 \u092a\u0920\u093e\u0909\u0928\u0941\u0939\u094b\u0938\u094d",
            "\u092a\u094d\u0930\u0938\u094d\u0924\u093e\u0935 \u092d\u0947\u091c\u0947\u0902"
        )
        SubmitRow(label, busy, onCancel = onDismiss) {
            // Runs the same checks with the same total as the editor, and no earliest date. On an
            // error, the message is shown and nothing is sent.
            val (items, e) = schedToItems(rows, if (loan.interestBps > 0) null else loan.outstandingPaisa, null)
            if (e != null) {
                err = e
                return@SubmitRow
            }
            busy = true
            err = null
            // Busy is cleared after either outcome.
            scope.launch { proposeScheduleSave(loan, items!!, errState, busyState, onDone) }
        }
    }
}

/**
 * One host that owns all the side-effecting sheets and dialogs for the pending
 * loan action in [LoanActionState]; it fires the matching network call.
 */
@Composable
fun LoanActionHost(
    state: LoanActionState,
    onChanged: (Loan) -> Unit,
    onDeleted: (String) -> Unit,
) {
    // Each of the eight LoanAct values has its own branch below. The sheets close themselves
    // through loanActionClose on dismissal, and through loanActionChanged on success.
    val p = paper()
    val context = LocalContext.current
    val sc = rememberCoroutineScope()
    // Nothing is shown while no action is pending.
    val pending = state.pending ?: return
    val act = pending.first
    val l = pending.second

    when (act) {
        // Remind opens no sheet. The effect is keyed on the pending pair, so it runs once per
        // action, shows a toast and then closes whatever the outcome.
        LoanAct.Remind -> LaunchedEffect(pending) {
            try {
                LoansApi.remind(l.id)
                loanActionToast(context, nl(
                    "Reminder sent to ${l.party.title}.",
                    "${l.party.title} लाई सम्झना पठाइयो।",
                    "${l.party.title} को रिमाइंडर भेजा गया।",
                ))
            } catch (e: Exception) {
                val msg = when {
                    // A 429 status gets its own once-a-day message. Every other failure goes
                    // through wsErrorText with a generic fallback.
                    e is WsError && e.status == 429 -> nl(
                        "You already reminded them recently. You can remind once a day.",
                        "भर्खरै सम्झाइसक्नुभयो। दिनमा एकपटक सम्झाउन सकिन्छ।",
                        "आपने हाल ही में याद दिलाया है। दिन में एक बार याद दिला सकते हैं।",
                    )
                    else -> wsErrorText(e, nl(
                        "Could not send the reminder.",
                        "सम्झना पठाउन सकिएन।",
                        "रिमाइंडर नहीं भेजा जा सका।",
                    ))
                }
                loanActionToast(context, msg)
            }
            loanActionClose(state)
        }
        LoanAct.Mute -> LaunchedEffect(pending) {
            try {
                // Sends the opposite of the loan's current muted flag. The toast reports the flag
                // the server returned, not the one requested.
                val r = LoansApi.mute(l.id, !l.muted)
                loanActionToast(context, if (r.muted) nl("Reminders muted for this loan.", "यो सापटीको सम्झना बन्द गरियो।", "इस उधार के रिमाइंडर बंद किए गए।")
                    else nl("Reminders on.", "सम्झना खुला।", "रिमाइंडर चालू।"))
                // On success, closing and reporting happen together. The catch branch only closes.
                loanActionChanged(onChanged, state, r)
            } catch (e: Exception) {
                loanActionToast(context, wsErrorText(e, nl(
                    "Could not change reminders.",
                    "सम्झना बदल्न सकिएन।",
                    "रिमाइंडर नहीं बदले जा सके।",
                )))
                loanActionClose(state)
            }
        }
        LoanAct.Repay -> RepaymentSheet(l, { loanActionClose(state) }, {
            // A higher pending amount means the repayment still awaits the other party's confirmation.
            loanActionToast(context, if (it.pendingPaisa > l.pendingPaisa) nl(
                "Saved. Waiting for ${l.party.title} to confirm.",
                "सुरक्षित। ${l.party.title} को पुष्टि पर्खँदै।",
                "सहेजा गया। ${l.party.title} की पुष्टि की प्रतीक्षा।",
            ) else nl("Repayment recorded.", "भुक्तानी राखियो।", "भुगतान दर्ज हुआ।"))
            loanActionChanged(onChanged, state, it)
        })
        LoanAct.Propose -> ProposeScheduleSheet(l, { loanActionClose(state) }, {
            // A proposal on the returned loan means the change was sent for acceptance. Otherwise
            // the schedule was saved directly.
            loanActionToast(context, if (it.proposal != null) nl("Proposal sent.", "प्रस्ताव पठाइयो।", "प्रस्ताव भेजा गया।")
                else nl("Schedule saved.", "तालिका सुरक्षित भयो।", "अनुसूची सहेजी गई।"))
            loanActionChanged(onChanged, state, it)
        })
        // Writing off takes an optional reason, while bad debt and dispute below require one. All
        // three send the reason to the LoansApi call named by the action.
        LoanAct.WriteOff -> ReasonSheet(
            title = nl("Write off this loan?", "यो सापटी मिनाहा गर्ने?", "यह उधार माफ़ करें?"),
            sub = nl(
                "You forgive the ${lmoney(l.outstandingPaisa)} still owed. It counts as a loss this month. You can reopen it later.",
                "बाँकी ${lmoney(l.outstandingPaisa)} मिनाहा हुन्छ र यो महिनाको नोक्सानमा गनिन्छ। पछि फेरि खोल्न सकिन्छ।",
                "बकाया ${lmoney(l.outstandingPaisa)} माफ़ होगा और इस महीने के नुकसान में गिना जाएगा। बाद में फिर खोल सकते हैं।",
            ),
            cta = nl("Write off", "मिनाहा गर्नुहोस्", "माफ़ करें"),
            danger = true,
            required = false,
            onDismiss = { loanActionClose(state) },
            onSubmit = { LoansApi.writeOff(l.id, it) },
            onDone = { loanActionChanged(onChanged, state, it) },
        )
        LoanAct.BadDebt -> ReasonSheet(
            title = nl("Mark as bad debt?", "डुबेको ऋण भनी चिनो लगाउने?", "डूबा कर्ज़ चिह्नित करें?"),
            sub = nl(
                "Use this when you don't expect to get the ${lmoney(l.outstandingPaisa)} back. It counts as a loss this month.",
                "${lmoney(l.outstandingPaisa)} फिर्ता आउने आशा नभए यो प्रयोग गर्नुहोस्। यो महिनाको नोक्सानमा गनिन्छ।",
                "जब ${lmoney(l.outstandingPaisa)} वापस मिलने की उम्मीद न हो। यह इस महीने के नुकसान में गिना जाएगा।",
            ),
            cta = nl("Mark bad debt", "डुबेको ऋण", "डूबा कर्ज़"),
            danger = true,
            required = true,
            onDismiss = { loanActionClose(state) },
            onSubmit = { LoansApi.badDebt(l.id, it) },
            onDone = { loanActionChanged(onChanged, state, it) },
        )
        LoanAct.Dispute -> ReasonSheet(
            title = nl("Dispute this loan?", "यो सापटीमा विवाद?", "इस उधार पर विवाद?"),
            sub = nl(
                "Tell ${l.party.title} what is wrong. They can correct it and send it again.",
                "${l.party.title} लाई के गलत छ भन्नुहोस्। उहाँले सच्याएर फेरि पठाउन सक्नुहुन्छ।",
                "${l.party.title} को बताएँ क्या गलत है। वे सुधार कर फिर भेज सकते हैं।",
            ),
            cta = nl("Send dispute", "विवाद पठाउनुहोस्", "विवाद भेजें"),
            danger = false,
            required = true,
            onDismiss = { loanActionClose(state) },
            onSubmit = { LoansApi.dispute(l.id, it) },
            onDone = { loanActionChanged(onChanged, state, it) },
        )
        LoanAct.Reopen ->
            // The creator of a disputed loan gets the full sheet; otherwise a plain confirm dialog.
            if (l.status == "disputed" && l.isCreator) {
                ReopenSheet(l, { loanActionClose(state) }, { loanActionChanged(onChanged, state, it) })
            } else {
                // Keyed on pending, so each new action starts with busy cleared.
                var busy by remember(pending) { mutableStateOf(false) }
                AlertDialog(
                    onDismissRequest = { loanActionClose(state) },
                    confirmButton = {
                        TextButton(onClick = {
                            busy = true
                            sc.launch {
                                // Success closes the sheet and reports the loan. Failure shows a
                                // toast. The close that follows runs after either outcome.
                                try { loanActionChanged(onChanged, state, LoansApi.reopen(l.id)) }
                                catch (e: Exception) { loanActionToast(context, wsErrorText(e, nl("Could not reopen.", "पुनः खोल्न सकिएन।", "पुनः नहीं खोला जा सका।"))) }
                                loanActionClose(state)
                            }
                        }, enabled = !busy) { Text(nl("Reopen", "पुनः खोल्नुहोस्", "पुनः खोलें")) }
                    },
                    dismissButton = { TextButton(onClick = { loanActionClose(state) }) { Text(nl("Cancel", "रद्द गर्नुहोस्", "रद्द करें")) } },
                    title = { Text(nl("Reopen this loan?", "यो सापटी फेरि खोल्ने?", "यह उधार फिर से खोलें?")) },
                    text = { Text(nl("The loan becomes active again.", "सापटी फेरि सक्रिय हुन्छ।", "उधार फिर से सक्रिय हो जाएगा।")) },
                    containerColor = p.surface,
                )
            }
        LoanAct.Delete -> {
            // Busy disables the confirm button while the delete call runs.
            var busy by remember(pending) { mutableStateOf(false) }
            AlertDialog(
                onDismissRequest = { loanActionClose(state) },
                confirmButton = {
                    TextButton(onClick = {
                        busy = true
                        sc.launch {
                            // onDeleted gets only the id, and only after LoansApi.delete returns
                            // without throwing.
                            try { LoansApi.delete(l.id); onDeleted(l.id) }
                            catch (e: Exception) { loanActionToast(context, wsErrorText(e, nl("Could not delete.", "हटाउन सकिएन।", "हटाएं नहीं सके।"))) }
                            busy = false; loanActionClose(state)
                        }
                    }, enabled = !busy) { Text(nl("Delete", "हटाउनुहोस्", "हटाएं")) }
                },
                dismissButton = { TextButton(onClick = { loanActionClose(state) }) { Text(nl("Cancel", "रद्द गर्नुहोस्", "रद्द करें")) } },
                title = { Text(nl("Delete this loan?", "यो सापटी हटाउने?", "यह उधार हटाएं?")) },
                text = { Text(nl(
                    "The record with ${l.party.title} is removed for good.",
                    "${l.party.title} सँगको विवरण सधैँका लागि हट्छ।",
                    "${l.party.title} के साथ रिकॉर्ड हमेशा के लिए हट जाएगा।",
                )) },
                containerColor = p.surface,
            )
        }
    }
}

// Helpers used by LoanActionHost.

/** Closes the sheet currently open in [state]. */
internal fun loanActionClose(state: LoanActionState) {
    // Clearing pending makes LoanActionHost render nothing on its next composition.
    state.pending = null
}

internal fun loanActionToast(context: Context, s: String) {
    // Short toast, using the context taken from LocalContext in the host.
    Toast.makeText(context, s, Toast.LENGTH_SHORT).show()
}

/** Closes the sheet, then reports the changed [loan]. */
internal fun loanActionChanged(onChanged: (Loan) -> Unit, state: LoanActionState, loan: Loan) {
    // Closes before reporting, so onChanged sees no pending action.
    loanActionClose(state)
    onChanged(loan)
}

/**
 * Limit for the repayment note.
 */
private val NoteMax = 500

/* ---- Record repayment -------------------------------------------- */

@Composable
fun RepaymentSheet(loan: Loan, onDismiss: () -> Unit, onDone: (Loan) -> Unit) {
    val p = paper()
    val scope = rememberCoroutineScope()
    // What is still open once repayments awaiting confirmation are taken off.
    val left = (loan.outstandingPaisa - loan.pendingPaisa).coerceAtLeast(0L)
    // Prefill with the next installment when it fits, else with everything left.
    val prefill = loan.nextDue?.let { nd -> nd.amountPaisa.coerceAtMost(left).takeIf { it > 0L } } ?: left
    // With nothing left, the field starts empty instead of showing 0.
    var amount by remember { mutableStateOf(if (prefill > 0L) Money.paisaToInput(prefill) else "") }
    val paidOnState = remember { mutableStateOf(Stats.todayIso()) }
    var paidOn by paidOnState
    val noteState = remember { mutableStateOf("") }
    var note by noteState
    val errState = remember { mutableStateOf<String?>(null) }
    var err by errState
    val busyState = remember { mutableStateOf(false) }
    var busy by busyState
    // Remembered per sheet, so repeated saves of this repayment send the same key to
    // repaySheetRepay.
    val idem = remember { LoanMath.newIdempotencyKey() }
    // A borrower with a linked party has each repayment confirmed by the other side, and a notice
    // below says so.
    val needsConfirm = loan.party.linked && loan.role == "borrower"

    LoanSheet(
        title = nl("Record repayment", "भुक्तानी राख्नुहोस्", "भुगतान दर्ज करें"),
        sub = nl(
            "${lmoney(loan.outstandingPaisa)} outstanding with ${loan.party.title}",
            "${loan.party.title} सँग ${lmoney(loan.outstandingPaisa)} बाँकी",
            "${loan.party.title} के साथ ${lmoney(loan.outstandingPaisa)} बकाया",
        ),
        onDismiss = onDismiss,
    ) {
        AmountField(amount, { amount = it }, nl("Amount repaid", "तिरेको रकम", "चुकाई गई राशि"))
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            val nextDue = loan.nextDue
            // The next-due shortcut appears only when that instalment is positive and no more than
            // what is left.
            if (nextDue != null && nextDue.amountPaisa in 1L..left) {
                WsChip(false, { amount = Money.paisaToInput(loan.nextDue!!.amountPaisa) }) {
                    Text(nl("Next due", "अर्को किस्ता", "अगली किस्त"), fontSize = 12.sp, color = p.ink2)
                }
            }
            if (left > 0L) {
                WsChip(false, { amount = Money.paisaToInput(left) }) {
                    Text(nl("All remaining", "सबै बाँकी", "पूरा बकाया"), fontSize = 12.sp, color = p.ink2)
                }
            }
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            FieldLabel(nl("Paid on", "तिरेको मिति", "भुगतान तिथि"))
            Spacer(Modifier.weight(1f))
            // Null picks are ignored, so paidOn always has a date. The picker is capped at today.
            DateField(paidOn, "", { if (it != null) paidOn = it }, Stats.todayIso())
        }
        OutlinedTextField(
            value = note, onValueChange = { note = it.take(NoteMax) }, modifier = Modifier.fillMaxWidth(),
            label = { Text(nl("Note (optional)", "टिप्पणी (वैकल्पिक)", "नोट (वैकल्पिक)")) },
            maxLines = 3, shape = RoundedCornerShape(12.dp), colors = wsFieldColors(),
        )
        if (needsConfirm)
            Text(nl("${loan.party.title} will be asked to confirm this.", "${loan.party.title} लाई यो पुष्टि गर्न भनिनेछ।", "${loan.party.title} से इसकी पुष्टि करने को कहा जाएगा।"), fontSize = 12.sp, color = p.ink3)
        FormError(err)
        // Clears the old error, then rejects an unparsable amount or one above left. Only a valid
        // amount sets busy and launches repaySheetRepay with the date, note, key and state
        // holders.
        SubmitRow(nl("Save", "सुरक्षित गर्नुहोस्", "सहेजें"), busy, onCancel = onDismiss) {
            err = null
            val paisa = Money.parseAmount(amount)
            if (paisa == null) err = nl("Enter the amount.", "रकम लेख्नुहोस्।", "राशि दर्ज करें।")
            else if (paisa > left) err = nl(
                "That is more than the ${lmoney(left)} outstanding.",
                "यो बाँकी ${lmoney(left)} भन्दा बढी हो।",
                "यह बकाया ${lmoney(left)} से अधिक है।",
            )
            else { busy = true; scope.launch { repaySheetRepay(loan, paisa, idem, paidOnState, noteState, errState, busyState, onDone) } }
        }
    }
}
