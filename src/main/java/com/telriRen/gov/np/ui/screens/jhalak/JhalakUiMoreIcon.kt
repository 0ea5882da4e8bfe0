/*
 * Wraps a composable lambda that by default draws the vertical three-dot More icon at 18 dp,
 * tinted Jx.ink3 and described as "More" for accessibility.
 */
package com.telriRen.gov.np.ui.screens.jhalak

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@JvmInline value class JhalakUiMoreIcon(private val content: @Composable () -> Unit = { Icon(Icons.Filled.MoreVert, "More", modifier = Modifier.size(18.dp), tint = Jx.ink3) }) {}
