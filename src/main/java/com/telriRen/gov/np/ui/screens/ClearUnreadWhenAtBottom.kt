package com.telriRen.gov.np.ui.screens

import androidx.compose.runtime.MutableIntState

internal fun clearUnreadWhenAtBottom(atBottomState: () -> Boolean, unreadBelowState: MutableIntState) {
    if (atBottomState()) {
        unreadBelowState.intValue = 0
    }
}
