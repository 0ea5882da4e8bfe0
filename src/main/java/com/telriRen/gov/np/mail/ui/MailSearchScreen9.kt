/*
 * Edits a draft sender in a single-line outlined field and commits it with the keyboard's Done
 * action. Typing only updates vDelegate. Done copies the trimmed draft into fromDelegate and sets
 * fromDialogDelegate to false, which closes the dialog.
 */
package com.telriRen.gov.np.mail.ui

import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.text.input.ImeAction

/**
 * Single-line input of the sender dialog; "Done" stores the trimmed text as the
 * sender filter and closes the dialog.
 */
internal class MailSearchScreen9(
    private val fromDelegate: MutableState<String>,
    private val vDelegate: MutableState<String>,
    private val fromDialogDelegate: MutableState<Boolean>,
    private val placeholder: @Composable () -> Unit
) {
    @Composable
    operator fun invoke() {
        val text: String = vDelegate.value
        // ImeAction.Done makes the keyboard show a Done key, which runs onDone below.
        val keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done)
        val onDone = remember<KeyboardActionScope.() -> Unit>(fromDelegate) {
            {
                // Trimming drops outer spaces, so "  bob " becomes "bob", and blank input gives an
                // empty filter.
                fromDelegate.value = vDelegate.value.trim()
                fromDialogDelegate.value = false
            }
        }
        val keyboardActions = KeyboardActions(onDone = onDone)
        // With no keys, this lambda keeps the vDelegate it captured first.
        val onValueChange = remember<(String) -> Unit> {
            { vDelegate.value = it }
        }
        OutlinedTextField(
            value = text,
            onValueChange = onValueChange,
            placeholder = placeholder,
            keyboardOptions = keyboardOptions,
            keyboardActions = keyboardActions,
            singleLine = true
        )
    }
}
