/*
 * Holds the fixed list of hub cities and which one is selected, kept as Compose state so readers
 * recompose when it changes. load reads the stored city id from shared preferences, and select
 * sets the state and writes the id back.
 */
package com.telriRen.gov.np.ui.screens.hub

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** Selectable hub cities with coordinates; the chosen one is kept in shared preferences. */
object HubCities {
    val ALL: List<HubCity> = listOf(
        HubCity("kathmandu", "Kathmandu", "काठमाडौं", "काठमांडू", 27.7, 85.3),
        HubCity("lalitpur", "Lalitpur", "ललितपुर", "ललितपुर", 27.67, 85.32),
        HubCity("bhaktapur", "Bhaktapur", "भक्तपुर", "भक्तपुर", 27.67, 85.43),
        HubCity("pokhara", "Pokhara", "पोखरा", "पोखरा", 28.21, 83.99),
        HubCity("biratnagar", "Biratnagar", "विराटनगर", "बिराटनगर", 26.45, 87.27),
        HubCity("birgunj", "Birgunj", "वीरगञ्ज", "बीरगंज", 27.01, 84.88),
        HubCity("bharatpur", "Bharatpur", "भरतपुर", "भरतपुर", 27.68, 84.43),
        HubCity("butwal", "Butwal", "बुटवल", "बुटवल", 27.70, 83.45),
        HubCity("dharan", "Dharan", "धरान", "धरान", 26.81, 87.28),
        HubCity("nepalgunj", "Nepalgunj", "नेपालगञ्ज", "नेपालगंज", 28.05, 81.62),
        HubCity("janakpur", "Janakpur", "जनकपुर", "जनकपुर", 26.73, 85.93),
        HubCity("dhangadhi", "Dhangadhi", "धनगढी", "\u0927\u0928\u0917\u0922\u093c\u0940", 28.69, 80.62),
    )

    private const val PREFS = "hub_city"
    /**
     * This is the first city until load runs or select is called.
     */
    var selected by mutableStateOf(ALL[0])
        private set
    private var loaded = false

    fun load(ctx: Context) {
        // Only the first call reads preferences, so later calls cannot overwrite a choice made
        // with select.
        if (loaded) return
        loaded = true
        val id = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("id", null)
        // With no stored id, or an id not in the list, this falls back to the first city.
        selected = ALL.firstOrNull { it.id == id } ?: ALL[0]
    }

    fun select(ctx: Context, c: HubCity) {
        selected = c
        // apply writes asynchronously, but the state has already changed.
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString("id", c.id).apply()
    }
}
