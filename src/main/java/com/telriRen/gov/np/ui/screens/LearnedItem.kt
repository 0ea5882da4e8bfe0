/*
 * Reads the shared learned state during composition, so the row redraws whenever the summary
 * changes. A null value is passed to Learned unchanged.
 */
package com.telriRen.gov.np.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.telriRen.gov.np.core.RecsApi
import com.telriRen.gov.np.ui.chat.ChatColors

@Composable
internal fun LazyItemScope.LearnedItem(
    colors: ChatColors,
    learned: MutableState<RecsApi.Learned?>,
) {
    Learned(colors, learned.value)
}
