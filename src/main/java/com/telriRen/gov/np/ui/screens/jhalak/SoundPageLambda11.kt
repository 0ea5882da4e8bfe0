/*
 * A label composable whose text marks the details entry as optional.
 */
package com.telriRen.gov.np.ui.screens.jhalak

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val soundPageDetailsLabel: @Composable () -> Unit = { Text("Details (optional)") }
