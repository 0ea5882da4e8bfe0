/*
 * Follows the same pattern for the "Safety" heading: the colors are captured when the object is
 * built, and the header is drawn when it is invoked inside a lazy list item.
 */
package com.telriRen.gov.np.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.telriRen.gov.np.core.nl
import com.telriRen.gov.np.ui.chat.ChatColors

class FeedPreferencesSafetyItem(private val colors: ChatColors) {
    @Composable
    operator fun LazyItemScope.invoke() {
        Section(colors, nl("Safety", "सुरक्षा"))
    }
}
