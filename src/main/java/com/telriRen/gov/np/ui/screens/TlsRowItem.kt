/*
 * Adds a TLS row by calling SovereignRow with a lock icon and the literal label "TLS".
 */
package com.telriRen.gov.np.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.runtime.Composable

import com.telriRen.gov.np.core.l10n

object TlsRowItem {
    // TLS
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        SovereignRow(
            icon = Icons.Filled.Lock,
            label = "TLS",
            value = l10n("Let’s Encrypt · 2026-08-31")
        )
    }
}
