/*
 * Draws the confirm button of an address-deletion dialog, enabled only once the typed text matches
 * the address; pressing it deletes through MailApi on the given scope, sharing busy, typed and
 * error state with the caller.
 */
package com.telriRen.gov.np.mail.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.telriRen.gov.np.mail.MailApi
import com.telriRen.gov.np.ui.theme.PaperColors

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class DeactivateDialogContent(
    private val address: String,
    private val busy: MutableState<Boolean>,
    private val typed: MutableState<String>,
    private val scope: CoroutineScope,
    private val onDone: () -> Unit,
    private val error: MutableState<String?>,
    private val p: PaperColors,
) {
    @Composable
    operator fun invoke() {
        // Enabled only when idle and the non-empty address has been typed back.
        val matches = !busy.value && typed.value.equals(address, ignoreCase = true) && address.isNotEmpty()
        // Setting busy before launching disables the button at once, blocking a second tap while
        // deletion runs.
        TextButton(onClick = {
            busy.value = true
            scope.launch {
                // onDone runs only if deactivate returns without throwing; otherwise the message,
                // or a fallback, goes into error.
                runCatching { MailApi.deactivate(address); onDone() }
                    .onFailure { error.value = it.message ?: "Couldn't delete." }
                // Cleared after success or failure so the button can enable again.
                busy.value = false
            }
        }, enabled = matches) { Text("Delete forever", color = p.danger) }
    }
}
