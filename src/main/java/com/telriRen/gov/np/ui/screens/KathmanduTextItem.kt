/*
 * Renders the list footer: one centred, muted line of l10n text at the Tokens.tMono size, spanning
 * the full list width.
 */
package com.telriRen.gov.np.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.telriRen.gov.np.core.l10n
import com.telriRen.gov.np.ui.theme.Tokens

object KathmanduTextItem {
    // ── Footer ─────────────────────────────────────────────────────────────
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        Text(
            text = l10n("Kathmandu · sovereign infrastructure"),
            fontSize = Tokens.tMono,
            color = Tokens.text3,
            textAlign = TextAlign.Center,
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 16.dp),
        )
    }
}
