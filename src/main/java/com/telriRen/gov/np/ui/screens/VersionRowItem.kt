/*
 * Adds the Version row by calling SettingRow with an info icon and an l10n label; the version and
 * build text is a fixed literal.
 */
package com.telriRen.gov.np.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Info
import androidx.compose.runtime.Composable

import com.telriRen.gov.np.core.l10n

object VersionRowItem {
    // Version
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        SettingRow(
            Icons.Filled.Info,
            l10n("Version"),
            "0.1.0 · build 1"
        )
    }
}
