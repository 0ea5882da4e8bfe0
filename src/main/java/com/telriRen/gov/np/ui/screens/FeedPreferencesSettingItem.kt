/*
 * Renders the feed preferences row, passing English and Nepali strings side by side to nl for the
 * title and subtitle.
 */
package com.telriRen.gov.np.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Tune
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.telriRen.gov.np.core.nl

@Composable
fun LazyItemScope.FeedPreferencesSettingItem(showFeedPrefs: MutableState<Boolean>) {
    SettingRow(
        Icons.Filled.Tune, nl("Feed preferences", "फिड प्राथमिकता"),
        nl(
            "Interests · Following first · what we've learned · your data",
            "रुचि · फलोइङ पहिले · हामीले सिकेको · तपाईंको डाटा",
        ),
        onClick = { showFeedPrefs.value = true },
    )
}
