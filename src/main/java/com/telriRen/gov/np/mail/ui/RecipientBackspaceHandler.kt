/*
 * Key-event callback that drops the last recipient when backspace hits an empty input, then calls
 * onChange so the caller can react to the shared list.
 */
package com.telriRen.gov.np.mail.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

import com.telriRen.gov.np.mail.MailAddr

/**
 * Key-event handler: backspace pressed in an empty input removes the
 * last recipient chip and consumes the event.
 */
internal class RecipientBackspaceHandler(
    private val list: MutableList<MailAddr>,
    private val onChange: () -> Unit,
    private val input: MutableState<String>,
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        // Only KeyDown is matched, so one press removes one chip; a nonempty input lets backspace
        // edit text instead.
        if (event.type == KeyEventType.KeyDown &&
            event.key == Key.Backspace &&
            input.value.isEmpty() &&
            list.isNotEmpty()
        ) {
            list.removeAt(list.lastIndex)
            onChange()
            // Returning true consumes the event, while false lets it pass on.
            return true
        }
        return false
    }
}
