/*
 * Shows the placeholder row for an empty muted list, telling the user in English and Nepali that
 * muted accounts are not notified.
 */
package com.telriRen.gov.np.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.telriRen.gov.np.core.nl
import com.telriRen.gov.np.ui.chat.ChatColors

@Composable
internal fun LazyItemScope.MutedEmptyItem(
    colors: ChatColors,
) {
    Empty(colors,
        nl("None. Muted accounts aren't told.", "छैन। म्युट गरिएकालाई थाहा हुँदैन।"))
}
