/*
 * A Cancel text button that sets the shared confirmDiscard flag to false and leaves the recording
 * and recorder state untouched.
 */
package com.telriRen.gov.np.ui.notes

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class RecorderCancelButton(private val confirmDiscard: MutableState<Boolean>) {
    @Composable
    operator fun invoke() {
        TextButton(onClick = { confirmDiscard.value = false }) { Text("Cancel") }
    }
}
