/*
 * Defines one settings-list row as an extension on LazyItemScope, so it can only be called inside
 * a lazy list item.
 */
package com.telriRen.gov.np.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DirectionsCar
import androidx.compose.runtime.Composable

import com.telriRen.gov.np.Router
import com.telriRen.gov.np.Screen
import com.telriRen.gov.np.core.l10n

/**
 * "Bonga — beta" settings entry; opens the Bonga screen.
 */
@Composable
internal fun LazyItemScope.BongaSettingItem(router: Router) {
    // The title, subtitle and pill text are each passed through l10n.
    SettingRow(
        icon = Icons.Filled.DirectionsCar,
        title = l10n("Bonga"),
        sub = l10n("Hail a ride · drive · personalised QR payment"),
        pill = l10n("Beta"),
        onClick = { router.go(Screen.Bonga) },
    )
}
