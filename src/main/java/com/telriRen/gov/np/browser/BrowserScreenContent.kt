package com.telriRen.gov.np.browser

import androidx.compose.runtime.Composable

import com.telriRen.gov.np.ui.theme.PaperColors

/**
 * Wraps activity.BrowserScreen as a plain composable with fixed colors.
 */
@Composable
internal fun BrowserScreenContent(activity: BrowserActivity, colors: PaperColors) {
    activity.BrowserScreen(colors)
}
