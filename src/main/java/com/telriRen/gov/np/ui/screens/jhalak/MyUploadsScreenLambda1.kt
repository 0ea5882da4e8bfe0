/*
 * Draws a refresh icon tinted with Jx.ink, with the content description "Refresh" for screen
 * readers and other accessibility services.
 */
package com.telriRen.gov.np.ui.screens.jhalak

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

@Composable
internal fun MyUploadsScreenLambda1() {
  Icon(imageVector = Icons.Filled.Refresh, contentDescription = "Refresh", tint = Jx.ink)
}
