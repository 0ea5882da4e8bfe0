/*
 * Shows a category's ne and en values as one small text line, joined by a middle dot, in the paper
 * theme's ink colour.
 */
package com.telriRen.gov.np.workspace

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

import com.telriRen.gov.np.ui.theme.paper

private class AddonSettingsLabel(
    private val category: Category,
) {
    @Composable
    fun Content() {
        Text(
            "${category.ne} · ${category.en}",
            color = paper().ink,
            fontSize = 12.sp,
        )
    }
}
