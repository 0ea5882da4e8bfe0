/*
 * A label composable for the sound page title, created once at top level.
 */
package com.telriRen.gov.np.ui.screens.jhalak

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val soundPageTitleLabel: @Composable () -> Unit = { Text("Title") }
