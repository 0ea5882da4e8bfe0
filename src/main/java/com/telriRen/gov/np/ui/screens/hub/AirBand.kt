package com.telriRen.gov.np.ui.screens.hub

import androidx.compose.ui.graphics.Color

// A colored label with English, Nepali and Hindi text.
internal data class AirBand(
    val color: Color,
    val en: String,
    val ne: String,
    val hi: String
)
