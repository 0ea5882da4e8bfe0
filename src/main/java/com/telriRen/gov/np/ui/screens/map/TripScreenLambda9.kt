/*
 * Delete confirmation question without a receiver, showing the same text as TripScreenLambda3.
 */
package com.telriRen.gov.np.ui.screens.map

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.telriRen.gov.np.core.nl

internal val TripScreenLambda9: @Composable () -> Unit = {
    Text(nl("Delete this trip?", "यो यात्रा मेटाउने?", "यह यात्रा हटाएँ?"))
}
