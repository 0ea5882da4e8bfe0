/*
 * Shows a "Delete" label colored Jx.live; the RowScope receiver means it can only be called from
 * Row-scoped content.
 */
package com.telriRen.gov.np.ui.screens.jhalak

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.ClipsScreenContent8() {
    Text("Delete", color = Jx.live)
}
