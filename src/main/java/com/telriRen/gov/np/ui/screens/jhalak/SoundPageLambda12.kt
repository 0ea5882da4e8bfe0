/*
 * A label composable showing Edit, held once as a top-level value.
 */
package com.telriRen.gov.np.ui.screens.jhalak

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val soundPageEditLabel: @Composable () -> Unit = { Text("Edit") }
