/*
 * Draws the label of the tab listing every reactor: a localized word, then the reactor count
 * written in the digits of lang.
 */
package com.telriRen.gov.np.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.telriRen.gov.np.core.Api
import com.telriRen.gov.np.core.nl
import com.telriRen.gov.np.ui.chat.ReactionLogic

@Composable
private fun RowScope.ReactorAllTabLabel(
    list: List<Api.StatusReactor>,
    lang: String,
    pal: RxPalette,
    tab: MutableState<String>,
) {
    // This tab counts as selected when the tab state holds the literal "all", and then its text is
    // white instead of the palette ink.
    Text(
        nl("All", "सबै", "सभी") + " " + ReactionLogic.localDigits(list.size, lang),
        color = if (tab.value == "all") Color.White else pal.ink, fontSize = 13.sp,
        fontWeight = FontWeight.SemiBold,
    )
}
