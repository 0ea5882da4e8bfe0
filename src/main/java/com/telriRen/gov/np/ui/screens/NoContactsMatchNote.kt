/*
 * Renders a centred note that quotes the current contacts filter text.
 */
package com.telriRen.gov.np.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun LazyItemScope.NoContactsMatchNote(filter: MutableState<String>) {
    // Trimming keeps leading and trailing spaces out of the quoted filter.
    CenterNote("No contacts match \"${filter.value.trim()}\".")
}
