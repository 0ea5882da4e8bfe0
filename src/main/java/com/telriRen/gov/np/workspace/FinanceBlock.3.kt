package com.telriRen.gov.np.workspace

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.telriRen.gov.np.core.nl
import com.telriRen.gov.np.ui.theme.paper

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun QuickAdd(kind: String, month: String) {
    val ws = LocalWs.current
    val c = paper()
    val scope = rememberCoroutineScope()
    val cats = Categories.forKind(kind)

    val amountState = remember { mutableStateOf("") }
    // Only "expense" starts on "food"; any other kind starts on "salary".
    val catState = remember { mutableStateOf(if (kind == "expense") "food" else "salary") }
    // Keyed on month, so switching months resets only the date, while the other fields keep their
    // input. In the current month the date defaults to today; otherwise it is the first of that
    // month, e.g. month "YYYY-MM" gives "YYYY-MM-01".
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
            // Input is capped at 20 characters as typed or pasted. The decimal keyboard is a hint,
            // so the text may still need parsing checks.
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
            // A cleared date falls back to today instead of staying null, so submit always
            // receives a date.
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
                    submit(kind, ws, scope, amountState, errState, busyState, catState, noteState, dateState)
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
            // Tapping a chip replaces the selection, so one category is always selected.
            cats.forEach { cat ->
                WsChip(
                    selected = catState.value == cat.key,
                    onClick = { catState.value = cat.key },
                    icon = { quickAddChipIcon(cat) },
                    label = { quickAddChipLabel(cat, c) },
                )
            }
        }
        // Row 4 — error + submit.
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The weight lets the error text take the leftover width and keeps the button at the
            // right edge.
            Box(Modifier.weight(1f)) {
                FormError(errState.value)
            }
            // The button's enabled flag gates only taps. The keyboard Done action above checks
            // busyState itself, so neither path can submit twice while a save is running.
            PrimaryButton(
                nl("Add", "थप्नुहोस्"),
                onClick = { submit(kind, ws, scope, amountState, errState, busyState, catState, noteState, dateState) },
                enabled = !busyState.value,
            )
        }
    }
}
