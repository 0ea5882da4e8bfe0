/*
 * Adds the Notifications row to the lazy list by calling SettingRow with a bell icon and two l10n
 * strings.
 */
package com.telriRen.gov.np.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.runtime.Composable

import com.telriRen.gov.np.core.l10n

object NotificationsRowItem {
    // Notifications
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // The arguments are positional: icon, then label, then a summary that is fixed text and is
        // not read from any setting.
        SettingRow(
            Icons.Filled.Notifications,
            l10n("Notifications"),
            l10n("On · sounds · banners")
        )
    }
}
