/*
 * A label composable for the sound page's Nepali title.
 */
package com.telriRen.gov.np.ui.screens.jhalak

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val soundPageNepaliTitleLabel: @Composable () -> Unit = { Text("Nepali title") }
