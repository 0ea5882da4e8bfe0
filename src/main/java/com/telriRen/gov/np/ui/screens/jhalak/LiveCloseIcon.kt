/*
 * Wraps a composable lambda that by default draws a Close icon tinted plain white, whatever the
 * theme, described as "Close" for accessibility.
 */
package com.telriRen.gov.np.ui.screens.jhalak

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

@JvmInline value class LiveCloseIcon(private val content: @Composable () -> Unit = {Icon(Icons.Filled.Close, "Close", tint = Color.White)}) {}
