/*
 * Confirmation question shown as dialog content, with English, Nepali and Hindi forms passed to
 * nl.
 */
package com.telriRen.gov.np.ui.screens.map

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.telriRen.gov.np.core.nl

internal val TripScreenLambda3: @Composable () -> Unit = {
    Text(nl("Delete this trip?", "यो यात्रा मेटाउने?", "यह यात्रा हटाएँ?"))
}
