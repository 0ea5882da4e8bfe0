package com.telriRen.gov.np.browser

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

import com.telriRen.gov.np.ui.theme.PaperColors

/** More-menu icon. */
internal class MoreIconContent(private val c: PaperColors) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // The icon has no visible text, so contentDescription gives screen readers a label; tint
        // follows theme ink.
        Icon(Icons.Filled.MoreVert, contentDescription = "More", tint = c.ink)
    }
}
