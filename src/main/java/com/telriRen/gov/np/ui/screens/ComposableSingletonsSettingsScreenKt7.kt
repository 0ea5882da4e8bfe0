/*
 * Renders one lazy-list item as a SovereignRow with the verified-user icon for the identity gate
 * setting.
 */
package com.telriRen.gov.np.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.VerifiedUser
import androidx.compose.runtime.Composable
import com.telriRen.gov.np.core.l10n

internal object ComposableSingletonsSettingsScreenKt7 {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        // Both the label and the value describing the verification method go through l10n, as in
        // the compute row.
        SovereignRow(Icons.Filled.VerifiedUser, l10n("Identity gate"), l10n("Email + phone verification"))
    }
}
