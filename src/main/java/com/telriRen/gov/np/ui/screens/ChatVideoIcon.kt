/*
 * Draws the video call icon from the shared VideoFluentIcon vector, tinted with the accent colour
 * at 24dp.
 */
package com.telriRen.gov.np.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

import com.telriRen.gov.np.ui.chat.ChatColors
import com.telriRen.gov.np.ui.components.VideoFluentIcon

@Composable
internal fun ChatVideoIcon(colors: ChatColors) { VideoFluentIcon(color = colors.accent, iconSize = 24.dp) }
