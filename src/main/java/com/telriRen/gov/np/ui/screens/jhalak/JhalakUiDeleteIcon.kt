/*
 * Wraps a composable lambda that by default draws the outlined delete icon at 18 dp, tinted
 * Jx.ink3, announced to accessibility services as "Delete comment".
 */
package com.telriRen.gov.np.ui.screens.jhalak

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DeleteOutline
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@JvmInline value class JhalakUiDeleteIcon(private val content: @Composable () -> Unit = { Icon(Icons.Filled.DeleteOutline, "Delete comment", modifier = Modifier.size(18.dp), tint = Jx.ink3) }) {}
