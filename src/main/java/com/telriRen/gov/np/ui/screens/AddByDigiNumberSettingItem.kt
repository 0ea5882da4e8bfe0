/*
 * Renders one settings row with a dialpad icon and l10n text; tapping it asks the router to open
 * the screen for adding someone by DigiNumber.
 */
package com.telriRen.gov.np.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Dialpad
import androidx.compose.runtime.Composable
import com.telriRen.gov.np.Router
import com.telriRen.gov.np.core.l10n

@Composable
fun LazyItemScope.AddByDigiNumberSettingItem(router: Router) {
    SettingRow(Icons.Filled.Dialpad, l10n("Add by DigiNumber"), l10n("Find someone by their 9-digit number"), onClick = { router.openDigiNumberAdd() })
}
