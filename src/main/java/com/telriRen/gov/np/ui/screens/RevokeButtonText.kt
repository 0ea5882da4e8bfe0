/*
 * Draws the l10n "Revoke" label inside a RowScope, such as a button's content, using
 * Tokens.primary, Tokens.tBody and medium font weight.
 */
package com.telriRen.gov.np.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

import com.telriRen.gov.np.core.l10n
import com.telriRen.gov.np.ui.theme.Tokens

object RevokeButtonText {
    @Composable
    operator fun invoke(scope: RowScope) {
        Text(
            l10n("Revoke"),
            color = Tokens.primary,
            fontSize = Tokens.tBody,
            fontWeight = FontWeight.Medium,
        )
    }
}
