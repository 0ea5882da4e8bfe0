package com.telriRen.gov.np.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

import com.telriRen.gov.np.ui.chat.ChatColors
import com.telriRen.gov.np.ui.components.PhoneFluentIcon

// Call icon, drawn with the shared PhoneFluentIcon vector.
// Tinted with the accent colour at 24dp, the same as the video icon.
@Composable
internal fun ChatPhoneIcon(colors: ChatColors) { PhoneFluentIcon(color = colors.accent, iconSize = 24.dp) }
