/*
 * Draws the category's colour through Swatch at a fixed 8.dp size.
 */
package com.telriRen.gov.np.workspace

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

private class AddonSettingsSwatch(
    private val category: Category,
) {
    @Composable
    fun Content() {
        com.telriRen.gov.np.workspace.Swatch(category.color, 8.dp)
    }
}
