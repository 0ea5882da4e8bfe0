/*
 * Draws the delete icon for a thread. When forever is true, both the glyph and its accessibility
 * label switch to the permanent-delete form.
 */
package com.telriRen.gov.np.mail.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.DeleteForever
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

internal class DeleteIconContent(
    private val forever: Boolean,
) {
    @Composable
    operator fun invoke() {
        Icon(
            if (forever) Icons.Filled.DeleteForever else Icons.Filled.Delete,
            contentDescription = if (forever) "Delete forever" else "Delete",
        )
    }
}
