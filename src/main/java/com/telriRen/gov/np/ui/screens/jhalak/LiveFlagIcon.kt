/*
 * Wraps a composable lambda that by default draws the outlined flag icon with a null, decorative
 * content description.
 */
package com.telriRen.gov.np.ui.screens.jhalak

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.OutlinedFlag
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

@JvmInline value class LiveFlagIcon(private val content: @Composable () -> Unit = {Icon(Icons.Filled.OutlinedFlag, null)}) {}
