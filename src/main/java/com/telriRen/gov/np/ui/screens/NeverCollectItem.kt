/*
 * Emits a single section heading in the privacy list by passing colors and a two-language title to
 * Section.
 */
package com.telriRen.gov.np.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.telriRen.gov.np.core.nl
import com.telriRen.gov.np.ui.chat.ChatColors

/**
 * The "What we never collect" section header.
 */
internal class NeverCollectItem(
    private val colors: ChatColors,
) {
    @Composable
    fun invoke(itemScope: LazyItemScope) {
        // nl receives the English title first and the Nepali one second, as in the other items.
        Section(colors, nl(
                "What we never collect",
                "हामी कहिल्यै के लिँदैनौं"))
        }
}
