/*
 * Fixed "Show others" label in Dn.ink; as a RowScope extension it can only be called within a Row
 * scope.
 */
package com.telriRen.gov.np.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.DigiNumberShowOthers() {
    Text("Show others", color = Dn.ink)
}
