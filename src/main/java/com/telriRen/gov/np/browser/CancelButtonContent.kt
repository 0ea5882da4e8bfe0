package com.telriRen.gov.np.browser

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.telriRen.gov.np.ui.theme.PaperColors

/**
 * Cancel button label in theme ink; the RowScope receiver is not used.
 */
internal class CancelButtonContent(private val c: PaperColors) : @Composable RowScope.() -> Unit {
    @Composable
    override fun invoke(scope: RowScope) {
        Text("Cancel", color = c.ink)
    }
}
