package com.telriRen.gov.np.browser

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.telriRen.gov.np.ui.theme.PaperColors

/**
 * Fixed "A+" label drawn in the theme's ink colour. The RowScope receiver is never used.
 */
internal class ReaderPaneTextButtonLabel(private val colors: PaperColors) : @Composable (RowScope.() -> Unit) {
    @Composable
    override fun invoke(scope: RowScope) {
        Text("A+", color = colors.ink)
    }
}
