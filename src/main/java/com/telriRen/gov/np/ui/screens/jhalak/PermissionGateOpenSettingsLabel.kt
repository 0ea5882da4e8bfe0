/*
 * Supplies the row content of the permission gate's open-settings action, tinted for the theme.
 */
package com.telriRen.gov.np.ui.screens.jhalak

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class PermissionGateOpenSettingsLabel(
    private val dark: Boolean,
) {

    @Composable
    operator fun RowScope.invoke() {
        // Uses the on-dark colour when dark, green otherwise.
        Text("Open settings", color = if (dark) Jx.onDark else Jx.green)
    }
}
