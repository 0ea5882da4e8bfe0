/*
 * Draws the Languages section heading, giving nl both English and Nepali text.
 */
package com.telriRen.gov.np.ui.screens

import androidx.compose.runtime.Composable

import com.telriRen.gov.np.core.nl
import com.telriRen.gov.np.ui.chat.ChatColors

@Composable
internal fun LanguagesSectionItem(
    c: ChatColors,
) {
                Section(c, nl("Languages", "भाषाहरू"))
}
