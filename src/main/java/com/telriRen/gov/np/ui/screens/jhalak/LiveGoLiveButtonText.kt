/*
 * Wraps a RowScope composable lambda, matching a Material button's content slot, that by default
 * shows "Go live" in 16 sp semibold.
 */
package com.telriRen.gov.np.ui.screens.jhalak

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

@JvmInline value class LiveGoLiveButtonText(private val content: @Composable RowScope.() -> Unit = {Text(text = "Go live", fontSize = 16.sp, fontWeight = FontWeight.SemiBold)}) {}
