/*
 * Draws the monthly budget card: it resolves the month to show, loads that month's summary through
 * ws.summary, and sorts its budget rows. Over-limit and near-limit rows are gathered into one
 * warning callout above the list. Each row renders as a BudgetRow, or as a LimitForm in its place
 * when that row's category is in the editing state; a separate adding flag opens a form for a new
 * limit. Saves and removals call WorkspaceApi first and then invalidate every cached "summary|"
 * key, so the summary query reloads with the new limits.
 */
package com.telriRen.gov.np.workspace

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AddCircleOutline
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material.icons.outlined.ChevronLeft
import androidx.compose.material.icons.outlined.ChevronRight
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material.icons.outlined.ErrorOutline
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material.icons.outlined.TrackChanges
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telriRen.gov.np.core.nl
import com.telriRen.gov.np.ui.theme.PaperColors
import com.telriRen.gov.np.ui.theme.paper
import kotlinx.coroutines.launch

// Monthly-budget block and its limit form.
//
// Shows each category's limit for the month on display; editors can add a
// limit for a category that has none, edit an existing one in place, or
// remove it. The add button and the row edit icon are hidden unless
// ws.canEdit.

// Meter colour for a budget level. The over colour is given literally per theme.
private val MARIGOLD = Color(0xFFE8A317)
private val CRIMSON = Color(0xFFC8102E)

/**
 * Picks the meter and text colour for a level: green for Ok, the marigold constant for Near, and
 * for Over a colour that depends on whether the palette is dark.
 */
fun levelColor(l: Stats.BudgetLevel, p: PaperColors): Color = when (l) {
    Stats.BudgetLevel.Ok -> p.green
    Stats.BudgetLevel.Near -> MARIGOLD
    Stats.BudgetLevel.Over -> if (p.dark) Color(0xFFF0627A) else CRIMSON
}

@Composable
fun BudgetBlock(config: AddonConfig) {
    val ws = LocalWs.current
    val p = paper()

    // Keyed on config.month, so a new configured month resets the view to it; otherwise the arrow
    // buttons move this state locally.
    val month = remember(config.month) { mutableStateOf(Stats.resolveMonth(config.month)) }
    // Reading month.value here means each arrow press requests the summary for the new month;
    // reload is handed to the error block for retries.
    val (q, reload) = ws.summary(month.value)

    // At most one row is in form mode at a time.
    val editing = remember { mutableStateOf<String?>(null) }
    // Kept apart from editing, so the add form can be open while a row is also being edited.
    val adding = remember { mutableStateOf(false) }

    // Empty while loading or after a failed load, so neither callout shows until data arrives.
    val raw = q.data?.budgets ?: emptyList()

    // The overall limit ('*') first, then by usage, highest first. The derived
    // lists below inherit the order.
    val budgets = raw.sortedWith { a, b ->
        when {
            // Example: rows food 40%, rent 95% and "*" 60% sort as "*", rent, food.
            a.category == "*" -> -1
            b.category == "*" -> 1
            else -> b.usedPct.compareTo(a.usedPct)
        }
    }

    // A row counts as over if the server flags it or spending exceeds the limit; spent 12000
    // against limit 10000 is over by 2000.
    val over = budgets.filter { it.over || it.spentPaisa > it.limitPaisa }
    // Flagged rows are excluded, so a row never appears in both lists.
    val near = budgets.filter { !it.over && Stats.budgetLevel(it.spentPaisa, it.limitPaisa) == Stats.BudgetLevel.Near }

    AddonCard {
        AddonHeader(
            icon = Icons.Outlined.TrackChanges,
            toneKey = "budget",
            title = nl("Budget", "बजेट"),
            sub = nl("Monthly limits by category", "श्रेणीअनुसार मासिक सीमा"),
        ) {
            // Previous month · month label · next month.
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Shifts the shown month back by one; the summary for that month is then requested
                // on recomposition.
                IconButton(onClick = { month.value = Stats.shiftMonth(month.value, -1) }, modifier = Modifier.size(34.dp)) {
                    // The spoken label names the target month, built from the same shift that the
                    // click applies.
                    Icon(Icons.Outlined.ChevronLeft, stepLabel("budget", "previous", "the month before") + " " + monthLabelFor(Stats.shiftMonth(month.value, -1), ws.nepali), modifier = Modifier.size(18.dp), tint = p.ink2)
                }
                Text(
                    monthLabelFor(month.value, ws.nepali),
                    modifier = Modifier.weight(1f).padding(horizontal = 6.dp),
                    color = p.ink2, fontSize = 13.sp, fontFamily = MonoFont,
                    textAlign = androidx.compose.ui.text.style.TextAlign.Center,
                    maxLines = 1, softWrap = false,
                )
                IconButton(onClick = { month.value = Stats.shiftMonth(month.value, 1) }, modifier = Modifier.size(34.dp)) {
                    Icon(Icons.Outlined.ChevronRight, stepLabel("budget", "next", "the month after") + " " + monthLabelFor(Stats.shiftMonth(month.value, 1), ws.nepali), modifier = Modifier.size(18.dp), tint = p.ink2)
                }
            }
        }

        // Over-budget takes precedence over the near-limit warning.
        if (over.isNotEmpty()) {
            // With two over rows the title reads "Over budget in 2 categories"; with one it is
            // just "Over budget".
            Callout(
                toneKey = "danger",
                icon = Icons.Outlined.ErrorOutline,
                title = nl("Over budget", "बजेटभन्दा बढी") + if (over.size > 1) nl(" in ${over.size} categories", " — ${ws.num(over.size)} श्रेणीमा") else "",
                body = over.joinToString(" · ") { "${ws.catLabel(it.category)} ${nl("by", "ले")} ${ws.money(it.spentPaisa - it.limitPaisa, compact = true)}" },
            )
        } else if (near.isNotEmpty()) {
            Callout(
                toneKey = "warn",
                icon = Icons.Outlined.Info,
                title = nl("Getting close", "सीमा नजिक"),
                body = near.joinToString(" · ") { "${ws.catLabel(it.category)} ${ws.num(it.usedPct)}%" },
            )
        }

        when {
            // The error block replaces content only when nothing is cached; if data exists
            // alongside an error, the data is still shown.
            q.error != null && q.data == null ->
                BlockError(wsErrorText(q.error, nl("Could not load budgets.", "बजेट लोड गर्न सकिएन।")), reload)
            // While loading, two placeholder rows stand in for the list.
            q.data == null -> SkeletonRows(2)
            else -> Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                // Hidden while the add form is open, so the note and the form never show together.
                if (budgets.isEmpty() && !adding.value) {
                    EmptyNote(
                        nl(
                            "No limits yet for ${Stats.monthLabel(month.value)}. Set one to see progress here.",
                            "${monthLabelFor(month.value, ws.nepali)} का लागि सीमा छैन। प्रगति हेर्न एउटा राख्नुहोस्।",
                        ),
                    )
                }

                for (row in budgets) {
                    // Keying by category keeps each row's remembered form state with its category
                    // when the sort order changes after a reload.
                    key(row.category) {
                        if (editing.value == row.category) {
                            // Form for this row's existing limit; options is null, so no category
                            // chooser is shown and the third onSave argument is ignored.
                            LimitForm(
                                existing = row,
                                fixedLabel = ws.catLabel(row.category),
                                options = null,
                                onCancel = { editing.value = null },
                                onSave = { amt, only, _ ->
                                    saveBudget(ws, month, row.category, amt, only)
                                    editing.value = null
                                },
                                onRemove = {
                                    WorkspaceApi.removeBudget(row.category)
                                    ws.store.invalidate { it.startsWith("summary|") }
                                    editing.value = null
                                },
                            )
                        } else {
                            // A null onEdit makes BudgetRow omit the edit icon, so read-only users
                            // only see the meter.
                            BudgetRow(
                                row = row,
                                onEdit = if (ws.canEdit) ({ editing.value = row.category }) else null,
                            )
                        }
                    }
                }

                if (adding.value) {
                    // Categories that already have a limit this month.
                    val used = budgets.map { it.category }
                    // Offers only expense categories without a limit; with food and "*" already
                    // set, food and "*" are both left out.
                    val open = Categories.forKind("expense").map { it.key }.filter { it !in used }
                    // "*" is offered last, and only when there is no overall limit yet; the form
                    // preselects the first option.
                    LimitForm(
                        existing = null,
                        fixedLabel = nl("New limit", "नयाँ सीमा"),
                        options = open + if ("*" in used) emptyList() else listOf("*"),
                        onCancel = { adding.value = false },
                        onSave = { amt, only, key ->
                            saveBudget(ws, month, key, amt, only)
                            adding.value = false
                        },
                        onRemove = null,
                    )
                }
            }
        }

        // Only editors can add a limit.
        if (ws.canEdit && !adding.value && q.data != null) {
            // Shown only to editors, only after data has loaded, and never while the add form is
            // already open.
            TextButton(onClick = { adding.value = true }) {
                Icon(Icons.Outlined.AddCircleOutline, contentDescription = null, modifier = Modifier.size(14.dp), tint = p.green)
                Spacer(Modifier.width(6.dp))
                Text(nl("Limit", "सीमा"), color = p.green, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
            }
        }
    }
}

/** Saves a limit; [recurring] is the opposite of saveBudget's "only this month". */
internal suspend fun budgetBlockSave(ws: WsCtx, month: MutableState<String>, category: String, amount: Long, recurring: Boolean) =
    saveBudget(ws, month, category, amount, !recurring)

/** Accessibility text for a step button; [text] names where it leads. */
private fun stepLabel(feature: String, dir: String, text: String): String =
    nl("Show $text,", if (dir == "previous") "अघिल्लो महिना," else "अर्को महिना,")

/**
 * Fixed-width font for the month label between the arrows.
 */
private val MonoFont = FontFamily.Monospace

/**
 * month is passed as state and read at call time, so the saved month is whatever is shown when
 * Save runs.
 */
private suspend fun saveBudget(
    ws: WsCtx,
    month: MutableState<String>,
    category: String,
    amount: Long,
    onlyThisMonth: Boolean,
) {
    // "Only this month" = a one-off for the month on display; otherwise the
    // limit recurs (month omitted).
    WorkspaceApi.saveBudget(category, amount, if (onlyThisMonth) month.value else null)
    // Clears the cached summaries for every month, not just the shown one, since a recurring limit
    // affects them all. This step is skipped if the API call throws, and the exception reaches the
    // caller.
    ws.store.invalidate { it.startsWith("summary|") }
}

/// Tinted notice stripe; the tone key picks its colours from the palette.
@Composable
fun Callout(toneKey: String, icon: ImageVector, title: String, body: String) {
    val p = paper()
    // Resolves the tone to a pair: a background wash and an ink used for the icon and all text.
    val (wash, ink) = when (toneKey) {
        "danger" -> p.dangerTint to p.danger
        "warn" -> p.warningTint to p.warning
        "success" -> p.greenTint to p.green
        // Any other tone: neutral blue.
        else -> (if (p.dark) Color(0x2E2F6FDB) else Color(0x172F6FDB)) to (if (p.dark) Color(0xFF8DB4F0) else Color(0xFF2456A8))
    }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(androidx.compose.foundation.shape.RoundedCornerShape(12.dp))
            .background(wash)
            .padding(12.dp),
        verticalAlignment = Alignment.Top,
    ) {
        Icon(icon, contentDescription = null, modifier = Modifier.size(18.dp), tint = ink)
        Spacer(Modifier.width(8.dp))
        Column {
            Text(title, color = ink, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
            // An empty body leaves a title-only callout.
            if (body.isNotEmpty()) Text(body, color = ink, fontSize = 12.sp)
        }
    }
}

// ---- the row ---------------------------------------------------------------

@Composable
private fun BudgetRow(row: BudgetStatus, onEdit: (() -> Unit)?) {
    val ws = LocalWs.current
    val p = paper()
    // The level picks the meter colour and chooses between the "over by" and "left" footers.
    val level = Stats.budgetLevel(row.spentPaisa, row.limitPaisa)
    // The fraction is clamped to 0..1: spent 15000 against limit 10000 gives 1.5, drawn as a full
    // bar. A zero limit gives 0 and avoids dividing by zero.
    val fraction = if (row.limitPaisa > 0) {
        (row.spentPaisa.toFloat() / row.limitPaisa).coerceIn(0f, 1f)
    } else 0f
    // Negative when overspent; the Over footer negates it for display.
    val left = row.limitPaisa - row.spentPaisa
    val label = ws.catLabel(row.category)

    Column(verticalArrangement = Arrangement.spacedBy(5.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The overall "*" limit has no single category colour, so it gets no swatch.
            if (row.category != "*") {
                Swatch(Categories.of(row.category).color)
                Spacer(Modifier.width(6.dp))
            }
            Text(label, color = p.ink, fontSize = 14.sp, fontWeight = FontWeight.Medium)
            // The "this month" badge marks a one-off limit that does not recur.
            if (!row.recurring) {
                Spacer(Modifier.width(6.dp))
                Text(
                    nl("this month", "यो महिना"),
                    modifier = Modifier.clip(androidx.compose.foundation.shape.RoundedCornerShape(6.dp)).background(p.surface2).padding(horizontal = 6.dp, vertical = 1.dp),
                    color = p.ink2, fontSize = 10.sp,
                )
            }
            // Pushes the amounts and the edit icon to the right edge.
            Spacer(Modifier.weight(1f))
            Text(
                ws.money(row.spentPaisa, compact = true),
                color = p.ink, fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
            )
            Text(
                " / " + ws.money(row.limitPaisa, compact = true),
                color = p.ink3, fontSize = 12.sp,
            )
            if (onEdit != null) {
                // Only passed in for editors.
                IconButton(onClick = onEdit, modifier = Modifier.size(30.dp)) {
                    Icon(Icons.Outlined.Edit, nl("Edit $label limit", "$label सीमा सम्पादन"), modifier = Modifier.size(16.dp), tint = p.ink3)
                }
            }
        }

        // The meter, coloured by budget level rather than by category.
        Box(
            Modifier
                .fillMaxWidth()
                .height(8.dp)
                .clip(androidx.compose.foundation.shape.RoundedCornerShape(4.dp))
                .background(p.surface2)
                .semantics { contentDescription = "$label ${row.usedPct}%" },
        ) {
            // The filled part takes the fraction of the track's width.
            Box(
                Modifier
                    .fillMaxWidth(fraction)
                    .fillMaxHeight()
                    .clip(androidx.compose.foundation.shape.RoundedCornerShape(4.dp))
                    .background(levelColor(level, p)),
            )
        }

        Row(verticalAlignment = Alignment.CenterVertically) {
            // Overspend is shown as a positive "over by" amount.
            if (level == Stats.BudgetLevel.Over) {
                Icon(Icons.Outlined.ErrorOutline, contentDescription = null, modifier = Modifier.size(12.dp), tint = levelColor(level, p))
                Spacer(Modifier.width(4.dp))
                Text(
                    nl("Over by ", "बढी: ") + ws.money(-left, compact = true),
                    color = levelColor(level, p), fontSize = 12.sp, fontWeight = FontWeight.SemiBold,
                )
            } else {
                // Example: limit 10000, spent 7000 reads "3000 left · 70%", with the percentage
                // taken from the row's usedPct.
                Text(
                    ws.money(left, compact = true) + " " + nl("left", "बाँकी") + " · " + ws.num(row.usedPct) + "%",
                    color = if (level == Stats.BudgetLevel.Near) p.warning else p.ink3,
                    fontSize = 12.sp,
                )
            }
        }
    }
}

// ---- the form --------------------------------------------------------------

/// One limit, added or edited in place.
@Composable
private fun LimitForm(
    existing: BudgetStatus?,
    fixedLabel: String,
    /**
     * Categories offered when adding a limit; null when editing an existing one.
     */
    options: List<String>?,
    onCancel: () -> Unit,
    onSave: suspend (amountPaisa: Long, onlyThisMonth: Boolean, categoryKey: String) -> Unit,
    onRemove: (suspend () -> Unit)?,
) {
    val ws = LocalWs.current
    val p = paper()
    val scope = rememberCoroutineScope()

    // Fields are set once when the form enters composition: an existing limit is prefilled via
    // Money.paisaToInput, and a new one starts empty.
    val amount = remember { mutableStateOf(existing?.let { Money.paisaToInput(it.limitPaisa) } ?: "") }
    // The switch starts on only when editing a limit that does not recur.
    val onlyMonth = remember { mutableStateOf(existing != null && !existing.recurring) }
    // When adding, the first offered category is preselected; with no options it is empty, which
    // keeps Save disabled.
    val category = remember { mutableStateOf(options?.firstOrNull() ?: "") }
    val error = remember { mutableStateOf<String?>(null) }
    val busy = remember { mutableStateOf(false) }

    // Sets busy and clears the old error before launching. On success busy is not reset here,
    // because both callers close the form, which removes it from composition.
    fun run(block: suspend () -> Unit) {
        busy.value = true
        error.value = null
        scope.launch {
            try {
                block()
            } catch (e: Exception) {
                // On failure the message is shown and busy is cleared so the user can try again.
                error.value = wsErrorText(e, nl("Could not save the limit.", "सीमा सुरक्षित गर्न सकिएन।"))
                busy.value = false
            }
        }
    }

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(androidx.compose.foundation.shape.RoundedCornerShape(12.dp))
            .background(p.surface2)
            .padding(10.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // A chip row when adding; a fixed title when editing.
        if (options != null) {
            Row(
                modifier = Modifier.horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.Top,
            ) {
                for (k in options) {
                    WsChip(
                        selected = category.value == k,
                        onClick = { category.value = k },
                        leadingIcon = if (k == "*") null else ({ Swatch(Categories.of(k).color, size = 8.dp) }),
                        label = { Text(ws.catLabel(k), color = p.ink, fontSize = 12.sp) },
                    )
                }
            }
        } else {
            Text(fixedLabel, color = p.ink, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
        }

        OutlinedTextField(
            value = amount.value,
            onValueChange = { amount.value = it.take(20) },
            modifier = Modifier.fillMaxWidth(),
            singleLine = true,
            placeholder = { Text("15000") },
            prefix = { Text(if (ws.nepali) "रु " else "Rs ") },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
            shape = androidx.compose.foundation.shape.RoundedCornerShape(10.dp),
            colors = wsFieldColors(),
        )

        // Tapping the label row toggles the switch as well as the switch itself.
        Row(
            modifier = Modifier.clickable { onlyMonth.value = !onlyMonth.value },
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Switch(
                checked = onlyMonth.value,
                onCheckedChange = { onlyMonth.value = it },
                colors = SwitchDefaults.colors(checkedTrackColor = p.green),
            )
            Spacer(Modifier.width(8.dp))
            Text(nl("Only this month", "यो महिनाका लागि मात्र"), color = p.ink2, fontSize = 13.sp)
        }

        // Shows either a parse error or a failure from run.
        FormError(error.value)

        Row(verticalAlignment = Alignment.CenterVertically) {
            // Remove appears only when editing; it shares run, so it is disabled while a save is
            // in flight.
            if (onRemove != null) {
                TextButton(onClick = { run { onRemove() } }, enabled = !busy.value) {
                    Text(nl("Remove", "हटाउनुहोस्"), color = p.danger)
                }
            }
            Spacer(Modifier.weight(1f))
            TextButton(onClick = onCancel) { Text(nl("Cancel", "रद्द"), color = p.ink2) }
            PrimaryButton(
                text = nl("Save", "सुरक्षित"),
                icon = Icons.Outlined.Check,
                enabled = !busy.value && (options == null || category.value.isNotEmpty()),
                onClick = {
                    val paisa = Money.parseAmount(amount.value)
                    if (paisa == null) {
                        error.value = nl("Enter a limit, for example 15000", "सीमा लेख्नुहोस्, जस्तै १५०००")
                    } else run { onSave(paisa, onlyMonth.value, category.value) }
                },
            )
        }
    }
}
