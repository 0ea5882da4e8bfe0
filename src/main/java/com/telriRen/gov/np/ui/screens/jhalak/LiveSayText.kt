/*
 * Wraps a composable lambda that by default shows "Say something" coloured with Jx.onDark2.
 */
package com.telriRen.gov.np.ui.screens.jhalak

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@JvmInline value class LiveSayText(private val content: @Composable () -> Unit = {Text(text = "Say something", color = Jx.onDark2)}) {}
