/*
 * Draws a two-button confirmation dialog whose text is supplied by the caller. Confirm calls only
 * onConfirm, never onDismiss, so the caller must close the sheet itself after acting.
 */
package com.telriRen.gov.np.ui.chat

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.telriRen.gov.np.core.nl
import com.telriRen.gov.np.ui.theme.Tokens

/** A confirmation sheet for a safety action (block, unblock, restrict…): title, body paragraphs, and the action's verb. */
@Composable
fun SafetyConfirmSheet(
    title: String,
    body: List<String>,
    verb: String,
    destructive: Boolean,
    onDismiss: () -> Unit,
    onConfirm: () -> Unit,
) {
    // Each body string becomes its own paragraph, spaced 8dp apart.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = { Column(verticalArrangement = Arrangement.spacedBy(8.dp)) { body.forEach { Text(it, color = Tokens.text2) } } },
        confirmButton = {
            TextButton(onClick = onConfirm) {
                // A destructive action's verb is drawn in the danger colour; any other is drawn in
                // the primary colour.
                Text(verb, color = if (destructive) Tokens.danger else Tokens.primary, fontWeight = FontWeight.SemiBold)
            }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(nl("Cancel", "रद्द गर्नुहोस्")) } },
    )
}
