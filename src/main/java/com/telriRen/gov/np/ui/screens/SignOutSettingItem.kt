/*
 * Renders the sign-out row in danger style. Tapping it only sets confirmSignOut to true, so the
 * sign-out itself waits on whatever confirmation step reads that flag.
 */
package com.telriRen.gov.np.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ExitToApp
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.telriRen.gov.np.core.l10n

@Composable
fun LazyItemScope.SignOutSettingItem(confirmSignOut: MutableState<Boolean>) {
    SettingRow(Icons.AutoMirrored.Filled.ExitToApp, l10n("Sign out"), l10n("Wipes local message keys"), onClick = { confirmSignOut.value = true }, danger = true)
}
