/*
 * A Discard text button, shown in the theme's danger colour, that clears the confirmDiscard flag,
 * discards the local recording, resets the recorder and navigates to the Notes screen.
 */
package com.telriRen.gov.np.ui.notes

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.telriRen.gov.np.Router
import com.telriRen.gov.np.Screen
import com.telriRen.gov.np.notes.record.RecorderState
import com.telriRen.gov.np.ui.theme.PaperColors

internal class RecorderDiscardButton(
    private val router: Router,
    private val confirmDiscard: MutableState<Boolean>,
    private val colors: PaperColors,
) {
    @Composable
    operator fun invoke() {
        // Clearing confirmDiscard comes first, and discardLocal runs before reset, the same order
        // OpenNoteAfterDiscard uses.
        TextButton(onClick = { confirmDiscard.value = false
                RecorderState.discardLocal()
                RecorderState.reset()
                router.go(Screen.Notes) }) {
            Text("Discard", color = colors.danger)
        }
    }
}
