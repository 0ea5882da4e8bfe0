package com.telriRen.gov.np.ui.screens

/**
 * One place result: its coordinates and display label.
 */
data class PlaceHit(
    val lat: Double,
    val lon: Double,
    val label: String,
)
