/*
 * Clears the sender filter and closes the sender dialog when its text button is pressed; both
 * states belong to the caller and are written from a remembered click handler.
 */
package com.telriRen.gov.np.mail.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

/**
 * Button of the sender dialog that clears the sender filter and closes the dialog.
 */
internal class MailSearchScreen8(
    private val fromDelegate: MutableState<String>,
    private val fromDialogDelegate: MutableState<Boolean>,
    private val content: @Composable RowScope.() -> Unit
) {
    @Composable
    operator fun invoke() {
        // Keyed on fromDelegate only, so the lambda is rebuilt when that state object is replaced.
        val onClick = remember<() -> Unit>(fromDelegate) {
            {
                fromDelegate.value = ""
                fromDialogDelegate.value = false
            }
        }
        TextButton(onClick = onClick, content = content)
    }
}
