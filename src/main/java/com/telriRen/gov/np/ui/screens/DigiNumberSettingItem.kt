/*
 * Renders the settings row for the user's own DigiNumber, with a SIM card icon and l10n text;
 * tapping it calls the router's openDigiNumber.
 */
package com.telriRen.gov.np.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.SimCard
import androidx.compose.runtime.Composable
import com.telriRen.gov.np.Router
import com.telriRen.gov.np.core.l10n

@Composable
fun LazyItemScope.DigiNumberSettingItem(router: Router) {
    SettingRow(Icons.Filled.SimCard, l10n("DigiNumber"), l10n("Your number card · who can find you by it"), onClick = { router.openDigiNumber() })
}
