/*
 * Draws the muted Tokens.text3 hint for an optional label field, passing the English example text,
 * with its escaped quotes, through l10n.
 */
package com.telriRen.gov.np.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.telriRen.gov.np.core.l10n
import com.telriRen.gov.np.ui.theme.Tokens

object LabelPlaceholderText {
    @Composable
    operator fun invoke() {
        Text(
            l10n("Label (optional — e.g. \"Delhi hotel\")"),
            color = Tokens.text3,
        )
    }
}
