/*
 * Emits no UI when called, so invoking it adds nothing to the composition.
 */
package com.telriRen.gov.np.ui.notes

import androidx.compose.runtime.Composable

internal object NoteEditorEmpty {
    @Composable
    operator fun invoke() {
    }
}
