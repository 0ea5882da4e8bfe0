/*
 * Shows a plain "Cancel" label; its RowScope receiver limits it to Row-scoped content, such as a
 * button's.
 */
package com.telriRen.gov.np.ui.screens.jhalak

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.ClipsScreenContent9() {
    Text("Cancel")
}
