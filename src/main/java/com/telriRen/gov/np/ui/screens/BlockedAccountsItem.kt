/*
 * Renders one lazy-list row showing how many accounts are blocked; tapping the row writes
 * "blocked" into a state object owned by the caller.
 */
package com.telriRen.gov.np.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Block
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.telriRen.gov.np.core.ChatSafety
import com.telriRen.gov.np.core.nl

internal class BlockedAccountsItem(private val subDelegate: MutableState<String>) {
    /**
     * The count is read from ChatSafety.blocked.size each time this composes, and nl receives an
     * English and a Nepali form of the label.
     */
    @Composable
    operator fun invoke(item: LazyItemScope) = with(item) {
        // Tapping switches the dialog to the "blocked" sub-page
        PNav(Icons.Filled.Block, nl("Blocked accounts", "ब्लक गरिएका खाताहरू"), countText(ChatSafety.blocked.size)) { subDelegate.value = "blocked" }
    }
}
