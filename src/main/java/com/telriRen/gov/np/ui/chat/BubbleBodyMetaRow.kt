/*
 * Renders the message meta row, passing only the read tick color from c.
 */
package com.telriRen.gov.np.ui.chat

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

@Composable
fun BubbleBodyMeta(m: ChatMsg, metaColor: Color, c: ChatColors) {
    MetaRow(m, metaColor, c.readTick)
}
