/*
 * Shows the fixed text "Title" with Text's default styling.
 */
package com.telriRen.gov.np.ui.screens.jhalak

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun MyUploadsScreenLambda10() {
  Text(text = "Title")
}
