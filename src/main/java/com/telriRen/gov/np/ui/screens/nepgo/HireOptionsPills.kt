/*
 * Fills the flow row with pills for a hire: a scheduled hire gets a single time pill, and an
 * immediate hire gets driver, ETA and night pills as the quote supplies them.
 */
package com.telriRen.gov.np.ui.screens.nepgo

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

import com.telriRen.gov.np.core.NepGoApi

@Composable
fun FlowRowScope.HireOptionsPills(later: Boolean, at: Long?, quote: NepGoApi.Quote) {
    if (later) {
        Pill(at?.let { scheduleLabel(it) } ?: "Pick a time", Ng.ink, Color.White, NgIcons.calendar)
        // The early return keeps the driver, ETA and night pills out of the scheduled view.
        return
    }
    // A missing count is treated as zero.
    val n = quote.drivers_nearby ?: 0
    // Example: 1 gives "1 driver nearby" and 3 gives "3 drivers nearby".
    Pill(if (n == 0) "No drivers nearby yet" else "$n driver${if (n == 1) "" else "s"} nearby", Ng.ink, Color.White, NgIcons.user)
    quote.eta_min?.let { Pill("$it min away", Ng.ink, Color.White, NgIcons.clock) }
    if (quote.night) Pill("Night", Ng.ink, Color.White, NgIcons.moon)
}
