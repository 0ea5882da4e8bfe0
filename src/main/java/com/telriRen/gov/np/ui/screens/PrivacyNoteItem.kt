/*
 * Renders one lazy-list row of small, faint text, in English and Nepali, saying that blocking or
 * restricting someone is private.
 */
package com.telriRen.gov.np.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telriRen.gov.np.core.nl
import com.telriRen.gov.np.ui.chat.ChatColors

internal class PrivacyNoteItem(private val colors: ChatColors) {
    /**
     * Only the text colour comes from the supplied ChatColors. The padding (20dp at the sides,
     * 16dp top and bottom) and the 12.5sp size are fixed here.
     */
    @Composable
    operator fun invoke(item: LazyItemScope) = with(item) { Text(nl("Blocking or restricting someone is private — they're never told.","कसैलाई ब्लक वा सीमित गर्दा उहाँलाई कहिल्यै भनिँदैन।"), Modifier.padding(horizontal = 20.dp, vertical = 16.dp), color = colors.faint, fontSize = 12.5.sp) }
}
