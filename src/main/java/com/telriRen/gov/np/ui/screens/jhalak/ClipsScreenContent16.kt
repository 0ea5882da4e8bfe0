/*
 * Draws the outlined chat-bubble icon; its null description marks it as decorative, and its tint
 * follows the surrounding content color.
 */
package com.telriRen.gov.np.ui.screens.jhalak

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChatBubbleOutline
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

@Composable
internal fun ClipsScreenContent16() {
    Icon(Icons.Filled.ChatBubbleOutline, null)
}
