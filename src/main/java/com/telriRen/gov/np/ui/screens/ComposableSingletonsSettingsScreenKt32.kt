/*
 * Renders one lazy-list item as a SovereignRow with the cloud icon for the relay setting.
 */
package com.telriRen.gov.np.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Cloud
import androidx.compose.runtime.Composable
import com.telriRen.gov.np.core.l10n

internal object ComposableSingletonsSettingsScreenKt32 {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        // Only the label goes through l10n; the relay host is a fixed literal passed unchanged.
        SovereignRow(Icons.Filled.Cloud, l10n("Relay"), "relay.example")
    }
}
