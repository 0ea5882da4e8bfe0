/*
 * Renders one lazy-list item made up only of SovereignBanner, called with no arguments.
 */
package com.telriRen.gov.np.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal object ComposableSingletonsSettingsScreenKt31 {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        SovereignBanner()
    }
}
