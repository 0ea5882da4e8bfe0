/*
 * Shows "Flag" while anyUnflagged is true and "Remove flag" once it is false.
 */
package com.telriRen.gov.np.mail.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class FlagLabel(private val anyUnflagged: Boolean) {
    @Composable
    fun Content() {
        Text(if (anyUnflagged) "Flag" else "Remove flag")
    }
}
