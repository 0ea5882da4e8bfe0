/*
 * Shows the outlined auto-awesome icon when the object is called as a composable.
 */
package com.telriRen.gov.np.ui.notes

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AutoAwesome
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

internal object NoteEditorAutoAwesomeIcon {
    @Composable
    operator fun invoke() {
        // A null description leaves it without a spoken label.
        Icon(Icons.Outlined.AutoAwesome, null)
    }
}
