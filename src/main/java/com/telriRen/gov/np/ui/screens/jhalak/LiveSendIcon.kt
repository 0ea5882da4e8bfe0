/*
 * Wraps a composable lambda that by default draws a white Send icon, auto-mirrored so it flips in
 * right-to-left layouts, described as "Send".
 */
package com.telriRen.gov.np.ui.screens.jhalak

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

@JvmInline value class LiveSendIcon(private val content: @Composable () -> Unit = {Icon(Icons.AutoMirrored.Filled.Send, "Send", tint = Color.White)}) {}
