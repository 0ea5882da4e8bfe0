/*
 * Draws a plus icon in Jx.green, and screen readers announce it by its content description,
 * "Create".
 */
package com.telriRen.gov.np.ui.screens.jhalak

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

@Composable
internal fun MyUploadsScreenLambda12() {
  Icon(imageVector = Icons.Filled.Add, contentDescription = "Create", tint = Jx.green)
}
