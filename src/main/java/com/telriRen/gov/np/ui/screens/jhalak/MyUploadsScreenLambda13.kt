/*
 * Shows the fixed text "Hashtags" with Text's default styling.
 */
package com.telriRen.gov.np.ui.screens.jhalak

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun MyUploadsScreenLambda13() {
  Text(text = "Hashtags")
}
