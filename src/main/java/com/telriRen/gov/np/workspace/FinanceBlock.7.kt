package com.telriRen.gov.np.workspace

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telriRen.gov.np.core.nl
import com.telriRen.gov.np.ui.theme.paper
import kotlinx.coroutines.launch

// Dialog for editing an existing finance entry: amount, date, note and category.
@Composable
private fun EditEntryDialog(e: Entry, onDone: () -> Unit) {
    val ws = LocalWs.current
    val colors = paper()
    // This scope belongs to the dialog's composition, so dismissing the dialog while a save is
    // running cancels that coroutine.
    val scope = rememberCoroutineScope()
    // Seeded once from the entry, with paisa turned into input text. Because remember has no key,
    // typed edits survive recomposition but are not reset if a different entry is passed in.
    var amount by remember { mutableStateOf(Money.paisaToInput(e.amountPaisa)) }
    var category by remember { mutableStateOf(e.category) }
    var date by remember { mutableStateOf(e.occurredOn) }
    var note by remember { mutableStateOf(e.note) }
    var error by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }

    // Keep the entry's current category selectable even if it is not among the kind's defaults.
    val options = run {
        // Categories follow the entry's kind, which this dialog never changes.
        val list = Categories.forKind(e.kind)
        // The defaults are used unchanged when they already contain the category, so no duplicate
        // chip appears.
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
                        value = amount,
                        onValueChange = { v -> amount = v.take(20) },
                        modifier = Modifier.weight(1f),
                        singleLine = true,
                        shape = RoundedCornerShape(10.dp),
                        colors = wsFieldColors(),
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                        prefix = { Text("रू ", color = colors.inkMuted, fontFamily = ws.display, fontWeight = FontWeight.SemiBold, fontSize = 14.sp) },
                    )
                    // A null from the picker keeps the previous date, so the picker can never
                    // clear it.
                    DateField(date, "", { date = it ?: date })
                }
                OutlinedTextField(
                    value = note, onValueChange = { note = it.take(500) }, singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(10.dp), colors = wsFieldColors(),
                    placeholder = { Text(nl("Note (optional)", "नोट (ऐच्छिक)"), color = paper().inkMuted, fontFamily = LocalWs.current.body, fontSize = 13.sp) },
                )
                FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    options.forEach { c ->
                        val on = category == c.key
                        Row(
                            modifier = Modifier
                                .clip(RoundedCornerShape(8.dp))
                                .background(if (on) colors.sage else Color.Transparent)
                                .border(1.dp, if (on) colors.sage else colors.borderStrong, RoundedCornerShape(8.dp))
                                .clickable { category = c.key }
                                .padding(horizontal = 10.dp, vertical = 6.dp),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(6.dp),
                        ) {
                            // The icon has no content description because the category name is
                            // shown as text beside it.
                            Icon(wsIcon(c.icon), null, tint = if (on) wsPaper else colors.inkSoft, modifier = Modifier.size(15.dp))
                            Text(c.nl(), color = if (on) wsPaper else colors.ink, fontFamily = LocalWs.current.body, fontWeight = FontWeight.Medium, fontSize = 12.sp)
                        }
                    }
                }
                FormError(error)
            }
        },
        confirmButton = {
            TextButton(enabled = !busy, onClick = {
                val paisa = Money.inputToPaisa(amount)
                if (paisa == null || paisa <= 0) { error = nl("Enter a valid amount", "रकम प्रविष्ट गर्नुहोस्"); return@TextButton }
                if (date.isBlank()) { error = nl("Pick a date", "मिति छान्नुहोस्"); return@TextButton }
                if (note.length > 500) { error = nl("Note is too long", "नोट धेरै लामो"); return@TextButton }
                busy = true
                scope.launch {
                    // The update keeps the original id, kind and creation time. Only amount,
                    // category, date and the trimmed note can change. On failure, busy is cleared
                    // so Save can be pressed again. While the request runs, busy keeps it disabled
                    // to prevent double submits.
                    when (val r = ws.deps.finance.update(ws.session, Entry(e.id, e.kind, paisa, category, date, note.trim(), e.createdAtMs))) {
                        is RepoResult.Success -> {
                            // The dialog closes only after a successful save.
                            ws.toasts.show(nl("Entry updated (audit logged)", "अपडेट भयो (अडिट)"))
                            onDone()
                        }
                        is RepoResult.Failure -> { error = r.message; busy = false }
                    }
                }
            }) { Text(if (busy) "…" else nl("Save", "सुरक्षित"), color = wsOxblood, fontFamily = ws.body, fontWeight = FontWeight.SemiBold) }
        },
        dismissButton = { TextButton(onClick = onDone) { Text(nl("Cancel", "रद्द"), color = colors.inkMuted, fontFamily = ws.body) } },
    )
}
