package com.telriRen.gov.np.ui.screens

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.telriRen.gov.np.core.nl

/**
 * Cancel button of the clear-history dialog: it only sets [confirmClear] to false,
 * dismissing the dialog.
 */
@Composable
fun FeedPreferencesDialogCancel(confirmClear: MutableState<Boolean>) {
    // This only dismisses the dialog; history and any pending undo stay unchanged.
    TextButton(onClick = { confirmClear.value = false }) { Text(nl("Cancel", "रद्द")) }
}
