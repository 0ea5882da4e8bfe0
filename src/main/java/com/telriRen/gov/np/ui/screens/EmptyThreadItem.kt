package com.telriRen.gov.np.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class EmptyThreadItem(private val peerLabel: String) {
    /**
     * Ignores the LazyItemScope receiver; only peerLabel reaches EmptyThread.
     */
    @Composable
    operator fun LazyItemScope.invoke() {
        EmptyThread(peerLabel)
    }
}
