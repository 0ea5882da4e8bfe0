/*
 * Draws a play-arrow icon in Jx.green, and screen readers announce it by its content description,
 * "Resume".
 */
package com.telriRen.gov.np.ui.screens.jhalak

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

@Composable
internal fun MyUploadsScreenLambda2() {
  Icon(imageVector = Icons.Filled.PlayArrow, contentDescription = "Resume",
      tint = Jx.green)
}
