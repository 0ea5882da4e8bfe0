package com.telriRen.gov.np.ui.screens.hub

import com.telriRen.gov.np.core.AppLanguage

/** A city the hub knows coordinates for, named in English, Nepali and Hindi. */
data class HubCity(val id: String, val en: String, val ne: String, val hi: String, val lat: Double, val lon: Double) {
    // city names are picked by the app's own language setting
    val label: String
        get() = when (AppLanguage.lang) { "ne" -> ne; "hi" -> hi; else -> en }
}
