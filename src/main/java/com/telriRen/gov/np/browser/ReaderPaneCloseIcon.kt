/*
 * Draws a filled close icon tinted with the theme's ink colour.
 */
package com.telriRen.gov.np.browser

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import com.telriRen.gov.np.ui.theme.PaperColors

@Composable
internal fun ReaderPaneCloseIcon(colors: PaperColors) {
    // The second argument is the content description that accessibility services read aloud.
    Icon(Icons.Filled.Close, "Close reader", tint = colors.ink)
}
