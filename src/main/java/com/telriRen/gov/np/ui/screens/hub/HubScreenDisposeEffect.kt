/*
 * On dispose, sets status-bar appearance from the theme, with light status bars unless
 * Tokens.isDark; a null controller does nothing.
 */
package com.telriRen.gov.np.ui.screens.hub

import com.telriRen.gov.np.ui.theme.Tokens

class HubScreenDisposeEffect(
    private val controller: androidx.core.view.WindowInsetsControllerCompat?
) : androidx.compose.runtime.DisposableEffectResult {
    override fun dispose() {
        controller?.isAppearanceLightStatusBars = !Tokens.isDark
    }
}
