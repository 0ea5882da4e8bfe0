/*
 * Wraps a composable lambda that by default shows "Title" coloured with Jx.onDark2.
 */
package com.telriRen.gov.np.ui.screens.jhalak

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@JvmInline value class LiveTitleText(private val content: @Composable () -> Unit = {Text(text = "Title", color = Jx.onDark2)}) {}
