/*
 * Renders a Cancel text button that closes the speaker prompt by setting the shared flag to false.
 */
package com.telriRen.gov.np.ui.notes

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun CancelSpeakersButton(askSpeakers: MutableState<Boolean>) {
    TextButton(onClick = { askSpeakers.value = false }) { Text("Cancel") }
}
