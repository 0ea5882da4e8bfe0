/*
 * Shows the current city as a tappable label that opens a dropdown of cities. Picking one closes
 * the menu and passes a city-only update to feedPreferencesDialogPut, with a Prefs copy carrying
 * the new city. The open flag is remembered state local to this row, so it persists across
 * recompositions but is not shared with other rows.
 */
package com.telriRen.gov.np.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.telriRen.gov.np.core.RecsApi
import com.telriRen.gov.np.core.nl
import com.telriRen.gov.np.ui.chat.ChatColors

import kotlinx.coroutines.CoroutineScope

/** Dropdown city picker for the "City" preference row. */
@Composable
internal fun CityMenuItem(
    prefs: RecsApi.Prefs, c: ChatColors, scope: CoroutineScope,
    prefsState: MutableState<RecsApi.Prefs?>, onChanged: (RecsApi.Prefs) -> Unit,
    failMsg: String, snackState: MutableState<String?>, undoState: MutableState<(suspend () -> Unit)?>,
) {
    var open by remember { mutableStateOf(false) }
    Box(Modifier.padding(start = 58.dp, end = 20.dp, bottom = 6.dp)) {
        // With no city saved, a bilingual prompt stands in for the name. Tapping the text sets
        // open, and clip comes before clickable so the tap ripple stays inside the rounded
        // corners.
        Text(prefs.city ?: nl("Choose a city", "सहर छान्नुहोस्"),
            color = c.accent, fontSize = 14.sp, fontWeight = FontWeight.SemiBold,
            modifier = Modifier.clip(RoundedCornerShape(8.dp)).clickable { open = true }
                .padding(vertical = 6.dp))
        // Options are the fallback list made into a set plus the saved city, so duplicates
        // collapse and a saved city missing from that list still appears, added last. For example,
        // fallback [A, B] with city C lists A, B, C. The saved city is drawn bold.
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            (RecsApi.FALLBACK_CITIES.toSet() + setOfNotNull(prefs.city)).forEach { city ->
                DropdownMenuItem(text = {
                    Text(city, color = c.ink,
                        fontWeight = if (city == prefs.city) FontWeight.Bold else FontWeight.Normal)
                }, onClick = {
                    open = false
                    feedPreferencesDialogPut(scope, prefsState, onChanged, failMsg, snackState,
                        undoState, mapOf("city" to city)) { it.copy(city = city) }
                })
            }
        }
    }
}
