package com.telriRen.gov.np.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.telriRen.gov.np.Router

/**
 * Draws no row itself; everything it shows comes from SecureMessagingRows(router).
 */
private class SecureMessagingSettingItem(private val router: Router) :
    @Composable (LazyItemScope.() -> Unit) {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        SecureMessagingRows(router)
    }
}
