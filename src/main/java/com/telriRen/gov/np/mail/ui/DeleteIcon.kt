/*
 * Draws a delete icon, picking the DeleteForever glyph when inTrash is true and the plain Delete
 * glyph otherwise; the content description reads "Delete" in both cases.
 */
package com.telriRen.gov.np.mail.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.DeleteForever
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

private class DeleteIcon(private val inTrash: Boolean) {
    @Composable
    fun Content() {
        Icon(
            if (inTrash) {
                Icons.Filled.DeleteForever
            } else {
                Icons.Filled.Delete
            },
            contentDescription = "Delete",
        )
    }
}
