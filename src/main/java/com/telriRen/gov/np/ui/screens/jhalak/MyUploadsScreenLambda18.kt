/*
 * Row-scoped content that shows plain "Cancel" text with no color override.
 */
package com.telriRen.gov.np.ui.screens.jhalak

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.MyUploadsScreenLambda18() {
  Text("Cancel")
}
