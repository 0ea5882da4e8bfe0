/*
 * Shows a semibold white "Undo" label; the RowScope receiver means it can only be called from
 * Row-scoped content, such as a button's.
 */
package com.telriRen.gov.np.ui.screens.jhalak

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight

@Composable
internal fun RowScope.ClipsScreenContent13() {
    Text("Undo", color = Color.White, fontWeight = FontWeight.SemiBold)
}
