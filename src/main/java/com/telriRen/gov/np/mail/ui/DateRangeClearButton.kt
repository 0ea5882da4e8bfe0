/*
 * Renders a Clear text button that writes to three shared states: it drops both date bounds and
 * closes the range dialog.
 */
package com.telriRen.gov.np.mail.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

@Composable
private fun DateRangeClearButton(
    after: androidx.compose.runtime.MutableState<Long?>,
    before: androidx.compose.runtime.MutableState<Long?>,
    rangeDialog: androidx.compose.runtime.MutableState<Boolean>
) {
    // Both bounds are set to null in the same click, so no half of the range is kept.
    TextButton(
        onClick = { after.value = null; before.value = null; rangeDialog.value = false },
        content = { Text("Clear") }
    )
}
