/*
 * Draws the vertical three-dot icon for the more menu, tinted with theme ink.
 */
package com.telriRen.gov.np.browser

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

import com.telriRen.gov.np.ui.theme.PaperColors

/** More-menu icon. */
@Composable
internal fun MoreIconContent(c: PaperColors) {
    // Screen readers announce this icon as "More".
    Icon(Icons.Filled.MoreVert, contentDescription = "More", tint = c.ink)
}
