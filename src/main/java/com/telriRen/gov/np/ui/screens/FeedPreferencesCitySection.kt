/*
 * Draws the City section heading as a lazy list item by giving Section the colors and the English
 * and Nepali titles.
 */
package com.telriRen.gov.np.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.telriRen.gov.np.core.nl
import com.telriRen.gov.np.ui.chat.ChatColors

internal class FeedPreferencesCitySection(
    private val colors: ChatColors,
) {
    @Composable
    fun LazyItemScope.Content() {
        Section(colors, nl("City", "सहर"))
    }
}
