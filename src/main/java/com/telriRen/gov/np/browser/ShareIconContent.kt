/*
 * Draws the filled share icon, tinted with the theme ink colour.
 */
package com.telriRen.gov.np.browser

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

import com.telriRen.gov.np.ui.theme.PaperColors

/** Share icon. */
@Composable
internal fun ShareIconContent(c: PaperColors) {
    // Screen readers announce this icon as "Share".
    Icon(Icons.Filled.Share, contentDescription = "Share", tint = c.ink)
}
