/*
 * Wraps a composable lambda that by default draws the filled Block icon; the null description
 * leaves it decorative.
 */
package com.telriRen.gov.np.ui.screens.jhalak

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Block
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

@JvmInline value class LiveBlockIcon(private val content: @Composable () -> Unit = {Icon(Icons.Filled.Block, null)}) {}
