/*
 * Renders the heading for the feed settings section, giving nl both the English and the Nepali
 * form of its title.
 */
package com.telriRen.gov.np.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.telriRen.gov.np.core.nl
import com.telriRen.gov.np.ui.chat.ChatColors

@Composable
internal fun LazyItemScope.YourFeedHeaderItem(
    colors: ChatColors,
) {
    Section(colors, nl("Your feed", "तपाईंको फिड"))
}
