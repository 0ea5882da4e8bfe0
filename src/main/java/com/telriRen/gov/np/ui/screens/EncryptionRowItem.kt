/*
 * Shows one row in the security group by calling SovereignRow with the VpnLock icon, an l10n
 * "Encryption" label and a fixed value string.
 */
package com.telriRen.gov.np.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.VpnLock
import androidx.compose.runtime.Composable

import com.telriRen.gov.np.core.l10n

object EncryptionRowItem {
    // ── Security ───────────────────────────────────────────────────────────
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        SovereignRow(
            icon = Icons.Filled.VpnLock,
            label = l10n("Encryption"),
            value = "TLS 1.3 + Bearer session"
        )
    }
}
