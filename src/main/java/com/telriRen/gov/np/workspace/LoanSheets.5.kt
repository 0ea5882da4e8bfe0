package com.telriRen.gov.np.workspace

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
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
import kotlinx.coroutines.delay

// Sheet for recording a new loan: direction, person, amount, dates, interest and repayment.
@Composable
fun NewLoanSheet(initialDirection: String, onDismiss: () -> Unit, onCreated: (Loan) -> Unit) {
    val colors = paper()
    val scope = rememberCoroutineScope()

    // direction defaults from initialDirection
    val directionState = remember { mutableStateOf(if (initialDirection == "borrowed") "borrowed" else "lent") }
    // These fields keep their MutableState holders as well as delegates, because submit reads and
    // writes them through the holders.
    var direction by directionState
    val whoState = remember { mutableStateOf("") }
    var who by whoState
    // picked connection, when chosen from the suggestions
    val pickedState = remember { mutableStateOf<LoanPerson?>(null) }
    var picked by pickedState
    var amount by remember { mutableStateOf("") }

    // Today's date is read once, when the sheet is first composed.
    val lentOnState = remember { mutableStateOf(Stats.todayIso()) }
    var lentOn by lentOnState
    val noteState = remember { mutableStateOf("") }
    var note by noteState
    // interest
    var interestOn by remember { mutableStateOf(false) }
    var interest by remember { mutableStateOf("") }
    val modeState = remember { mutableStateOf("full") } // "full" | "instalments"
    var mode by modeState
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
    // Keyed on who and picked, so each keystroke cancels the previous run. The delay therefore
    // only finishes 250 ms after typing stops, which makes it a debounce. A failed lookup shows no
    // suggestions instead of an error, and at most 6 are kept.
    LaunchedEffect(who, picked) {
        // A lone "@" or blank input trims to an empty query, so no request is made.
        val q = who.trim().removePrefix("@")
        // Once a person is picked the list stays empty, even though who may still hold the text
        // that was typed.
        if (picked != null || q.length < 1) { people = emptyList(); return@LaunchedEffect }
        delay(250)
        people = runCatching { LoansApi.people(q) }.getOrDefault(emptyList()).take(6)
    }

    // submit state and an idempotency key for this sheet
    val busyState = remember { mutableStateOf(false) }
    val busy by busyState
    // Remembered once per sheet, so every Save tap from this sheet sends the same key.
    val idem = remember { LoanMath.newIdempotencyKey() }

    // The values from here on are recomputed on every recomposition. n is null while the amount
    // does not parse, and total then stays null too.
    val n = Money.parseAmount(amount)
    // bps is 0 when interest is off. It is null when the rate text does not convert, and then
    // intAmt falls back to 0.
    val bps = if (!interestOn) 0 else LoanMath.bpsFromPercent(interest)
    // In instalment mode, interest runs to the latest due date among rows that have one. In full
    // mode it runs to fullDue, which may be null.
    val effectiveDue = if (mode == "full") fullDue else LoanMath.lastDue(rows.mapNotNull { it.due })
    val intAmt = if (n != null && bps != null) LoanMath.simpleInterest(n, bps, lentOn, effectiveDue) else 0L
    val total = if (n != null) n + intAmt else null

    LoanSheet(
        title = nl("New loan", "नयाँ सापटी", "नया उधार"),
        subtitle = nl("Keep track of money you lend or borrow. Linked people see the same record.",
            "दिएको वा लिएको पैसाको हिसाब राख्नुहोस्। जोडिएका व्यक्तिले पनि उही विवरण देख्छन्।",
            "दिए या लिए गए पैसे का हिसाब रखें। जुड़े हुए लोग वही रिकॉर्ड देखते हैं।"),
        onDismiss = onDismiss,
    ) {
        // Direction
        SegPick(
            items = listOf("lent" to nl("I lent (Borrowed to)", "मैले दिएँ", "मैंने दिया"),
                "borrowed" to nl("I borrowed (Borrowed from)", "मैले लिएँ", "मैंने लिया")),
            selected = direction,
            onSelect = { direction = it },
        )
        // Person
        FieldLabel(if (direction == "lent") nl("Who did you lend to?", "कसलाई दिनुभयो?", "किसे दिया?")
            else nl("Who did you borrow from?", "कोबाट लिनुभयो?", "किससे लिया?"))
        // Copied into a local val so the null check smart-casts. picked is a delegated var and
        // can't be smart-cast.
        val selected = picked
        if (selected != null) {
            Row(
                Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp))
                    .background(colors.greenTint)
                    .border(1.dp, colors.green.copy(alpha = 0.5f), RoundedCornerShape(12.dp))
                    .padding(10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                LoanAvatar(LoanParty(true, selected.handle, selected.name, selected.publicId), direction == "lent", 34)
                Spacer(Modifier.width(10.dp))
                Column(Modifier.weight(1f)) {
                    Text(selected.name.ifBlank { "@${selected.handle}" }, color = colors.ink, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                    Text(
                        (if (selected.handle.isNotEmpty()) "@${selected.handle} · " else "") +
                            nl("They will be asked to acknowledge", "उहाँलाई स्वीकृति माग्न पठाइनेछ", "उनसे स्वीकृति माँगी जाएगी"),
                        color = colors.ink2, fontSize = 12.sp, overflow = TextOverflow.Ellipsis, maxLines = 1)
                }
                // Clearing who along with picked restarts the lookup with an empty query, so no
                // stale suggestions come back.
                IconButton(onClick = { picked = null; who = "" }) {
                    Icon(Icons.Default.Close, contentDescription = null, tint = colors.ink2)
                }
            }
        } else {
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
            // A null from the picker is ignored, so lentOn always holds a date. fullDue, by
            // contrast, accepts null.
            DateField(value = lentOn, placeholder = "", onChange = { if (it != null) lentOn = it }, todayIso = Stats.todayIso())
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
            // The summary is hidden until the amount parses and the computed interest is above
            // zero.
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
            items = listOf("full" to nl("All at once", "एकैपटक", "एक बार में"),
                "instalments" to nl("In instalments", "किस्तामा", "किस्तों में")),
            selected = mode,
            onSelect = { mode = it },
        )
        if (mode == "full") {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(nl("Due on", "तिर्ने मिति", "देय तिथि"), Modifier.weight(1f), color = colors.ink2, fontSize = 13.sp)
                Column(horizontalAlignment = Alignment.End) {
                    DateField(value = fullDue, placeholder = nl("Pick a date", "मिति छान्नुहोस्", "तारीख चुनें"),
                        onChange = { fullDue = it })
                    fullDue?.let { iso ->
                        val local = localBs(iso)
                        if (local.isNotEmpty()) Text(local, Modifier.padding(top = 2.dp), color = colors.ink3, fontSize = 11.sp)
                    }
                }
            }
        } else {
            // The editor receives total, which is amount plus interest, or null while the amount
            // does not parse. It also receives lentOn alongside the shared rows list.
            ScheduleEditor(rows, total, lentOn)
        }
        FormError(err)
        val label = nl("Save loan", "सापटी सुरक्षित गर्नुहोस्", "उधार सहेजें")
        SubmitRow(label, busy, onDismiss = onDismiss) {
            // The state holders are passed rather than their values, so submit can set busy and
            // the error and read the latest form values when it runs.
            submit(n, bps, rows, scope, errState, pickedState, whoState, modeState, fullDueState, lentOnState, busyState,
                idem, onCreated, directionState, noteState)
        }
    }
}
