/*
 * Row-scoped content that shows the word "Delete" in the Jx.live color.
 */
package com.telriRen.gov.np.ui.screens.jhalak

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.MyUploadsScreenLambda17() {
  Text("Delete", color = Jx.live)
}
