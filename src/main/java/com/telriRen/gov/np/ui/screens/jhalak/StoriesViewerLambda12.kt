/*
 * Shows a plain "Cancel" label in the default text color, inside a row-scoped slot.
 */
package com.telriRen.gov.np.ui.screens.jhalak

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.StoriesViewerLambda12() {
    Text(text = "Cancel")
}
