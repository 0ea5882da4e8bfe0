/*
 * Renders one lazy-list item as a SovereignRow with the memory icon for the compute setting.
 */
package com.telriRen.gov.np.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Memory
import androidx.compose.runtime.Composable
import com.telriRen.gov.np.core.l10n

internal object ComposableSingletonsSettingsScreenKt6 {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        // Unlike the relay, SMS and email rows, the value here also goes through l10n, so both
        // strings can be localised.
        SovereignRow(Icons.Filled.Memory, l10n("Compute"), l10n("Kathmandu \u2014 sovereign"))
    }
}
