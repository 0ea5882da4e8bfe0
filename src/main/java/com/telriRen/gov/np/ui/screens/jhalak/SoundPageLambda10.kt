/*
 * A label composable for the sound page asking for an original work's title or link.
 */
package com.telriRen.gov.np.ui.screens.jhalak

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val soundPageOriginalWorkLabel: @Composable () -> Unit = { Text("Original work (title or link)") }
