package com.telriRen.gov.np.ui.screens.nepgo

/** One geocoder hit. */
data class GeoHit(
    val title: String,
    val subtitle: String,
    val lat: Double,
    val lng: Double,
)
