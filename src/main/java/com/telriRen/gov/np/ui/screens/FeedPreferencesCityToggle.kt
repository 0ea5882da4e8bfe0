/*
 * Draws the city opt-in switch as a lazy list item through Toggle. The switch shows
 * prefs.city_opt_in and is disabled when age_band is "under_18". Flipping it sends city_opt_in
 * together with a city to feedPreferencesDialogPut, both as a patch map and as a matching prefs
 * copy, so the two always carry the same values. The constructor values are only passed through.
 */
package com.telriRen.gov.np.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.LocationCity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.telriRen.gov.np.core.RecsApi
import com.telriRen.gov.np.core.nl
import com.telriRen.gov.np.ui.chat.ChatColors

import kotlinx.coroutines.CoroutineScope

internal class FeedPreferencesCityToggle(
    private val colors: ChatColors,
    private val prefs: RecsApi.Prefs,
    private val scope: CoroutineScope,
    private val prefsState: MutableState<RecsApi.Prefs?>,
    private val onChanged: (RecsApi.Prefs) -> Unit,
    private val failMsg: String,
    private val snackState: MutableState<String?>,
    private val undoState: MutableState<(suspend () -> Unit)?>,
) {
    @Composable
    fun LazyItemScope.Content() {
        // The city is sent whether the switch goes on or off. When prefs.city is null and cities
        // is empty, the city is null. For example, toggling on with cities = [] sends city_opt_in
        // = true with city = null.
        Toggle(
            colors = colors,
            icon = Icons.Outlined.LocationCity,
            title = nl("Show what's popular in my city", "मेरो सहरमा लोकप्रिय देखाउनुहोस्"),
            sub = nl(
                "City level only, picked by you. We never use GPS, your exact location or your IP address.",
                "तपाईंले छानेको सहर मात्र। GPS, ठ्याक्कै स्थान वा IP ठेगाना कहिल्यै प्रयोग हुँदैन।",
            ),
            checked = prefs.city_opt_in,
            // Not available for the under-18 age band.
            enabled = prefs.age_band != "under_18",
            onChange = { on ->
                // Falls back to the first offered city when none is picked yet.
                val city = prefs.city ?: prefs.cities.firstOrNull()
                feedPreferencesDialogPut(
                    scope = scope,
                    prefsState = prefsState,
                    onChanged = onChanged,
                    failMsg = failMsg,
                    snackState = snackState,
                    undoState = undoState,
                    patch = mapOf("city_opt_in" to on, "city" to city),
                    optimistic = { it.copy(city_opt_in = on, city = city) },
                )
            },
        )
    }
}
