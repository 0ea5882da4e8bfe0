package com.telriRen.gov.np.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/**
 * Ignores the LazyItemScope receiver; only peerLabel reaches ChatEmptyState.
 */
@Composable
internal fun LazyItemScope.EmptyThreadItem(peerLabel: String) {
    ChatEmptyState(peerLabel)
}
