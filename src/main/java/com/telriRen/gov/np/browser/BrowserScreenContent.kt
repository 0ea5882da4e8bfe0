package com.telriRen.gov.np.browser

import androidx.compose.runtime.Composable

import com.telriRen.gov.np.ui.theme.PaperColors

/**
 * Wraps activity.BrowserScreen as a plain composable lambda with fixed colors.
 */
internal class BrowserScreenContent(
    private val activity: BrowserActivity,
    private val colors: PaperColors,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        activity.BrowserScreen(colors)
    }
}
