/*
 * Shows a fixed warning that removal deletes an upload for everyone, along with its likes,
 * comments and views, and cannot be undone.
 */
package com.telriRen.gov.np.ui.screens.jhalak

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun MyUploadsScreenLambda19() {
  Text("It will be removed for everyone, with its likes, comments and views. This can't be undone.")
}
