/*
 * Builds the search field's hint from the current tab's label in lowercase, so a label of "Music"
 * reads "Search music".
 */
package com.telriRen.gov.np.ui.screens.jhalak

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun SearchHintText(tabState: MutableState<SoundTab>) {
    Text(
        "Search " + tabState.value.label.lowercase(),
        color = Jx.onDark2,
    )
}
