/*
 * Wires the edit dialog's confirm action. A click hands several things to saveEdit: the caller's
 * coroutine scope, the entry, the form's amount, category, date and note states, the error and
 * busy flags, onDone and ws. Nothing is saved until the button is clicked.
 */
package com.telriRen.gov.np.workspace

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.telriRen.gov.np.core.nl
import com.telriRen.gov.np.ui.theme.PaperColors
import kotlinx.coroutines.CoroutineScope

// Confirm button of the edit dialog; disabled while a save is in flight.
@Composable
fun editEntrySaveButton(
    scope: CoroutineScope, amount: MutableState<String>,
    err: MutableState<String>, busy: MutableState<Boolean>,
    entry: Entry, ws: WsCtx,
    onDone: () -> Unit,
    cat: MutableState<String>, date: MutableState<String>, note: MutableState<String>,
    p: PaperColors,
) = TextButton(
    onClick = { saveEdit(scope, entry, amount, cat, date, note, err, busy, onDone, ws) },
    enabled = !busy.value,
) {
    Text(nl("Save", "सुरक्षित"), color = p.green)
}
