/*
 * Builds the scheduled panel's chips: hire trips show hours and class, rides show their class
 * label plus a no-surge chip, and both show payment.
 */
package com.telriRen.gov.np.ui.screens.nepgo

import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable

import com.telriRen.gov.np.core.NepGoApi

/** Class + payment (+ the no-surge chip for rides) chips of the scheduled panel. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun FlowRowScope.ScheduledPanelPills(hire: Boolean, t: NepGoApi.TripView) {
    if (hire) {
        // Missing hours count as 0, and toInt truncates, so 2.5 shows as "2 h".
        Pill("${(t.hours ?: 0.0).toInt()} h · ${cap(t.vehicle_class)}", icon = NgIcons.wheel)
    } else {
        // Keeps the text before the first " ·", so "Comfort · 4 seats" gives "Comfort"; a blank
        // result falls back to cap of vehicle_class.
        Pill(t.class_label.substringBefore(" ·").ifBlank { cap(t.vehicle_class) },
            icon = NgIcons.forRideClass(t.vehicle_class))
    }
    // Any pay_method other than "qr", including unknown values, is shown as Cash.
    Pill(if (t.pay_method == "qr") "QR pay" else "Cash",
        icon = if (t.pay_method == "qr") NgIcons.qr else NgIcons.cash)
    if (!hire) Pill("No surge", color = Ng.green, bg = Ng.greenTint, icon = NgIcons.check)
}
