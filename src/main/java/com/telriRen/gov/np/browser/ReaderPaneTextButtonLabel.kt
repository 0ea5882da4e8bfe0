package com.telriRen.gov.np.browser

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.telriRen.gov.np.ui.theme.PaperColors

/**
 * Fixed "A+" label drawn in the theme's ink colour.
 */
@Composable
internal fun ReaderPaneTextButtonLabel(colors: PaperColors) {
    Text("A+", color = colors.ink)
}
