/*
 * File-private title whose text is nl's result for the English and Devanagari wordings; unlike the
 * Cancel label, it needs no RowScope.
 */
package com.telriRen.gov.np.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.telriRen.gov.np.core.nl

/** Title of the clear-history confirmation. */
@Composable
private fun FeedPreferencesClearHistoryTitle() {
    Text(nl("Clear personalisation history?", "व्यक्तिगत इतिहास मेटाउने?"))
}
