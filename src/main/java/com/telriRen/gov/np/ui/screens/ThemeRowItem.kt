/*
 * Wraps ThemeRow so it can sit as a lazy-list item under the Appearance heading, adding nothing
 * else.
 */
package com.telriRen.gov.np.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

object ThemeRowItem {
    // ── Appearance ─────────────────────────────────────────────────────────
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        ThemeRow()
    }
}
