/*
 * Shows a car's features as pills inside a flow row. The driver and delivery pills appear only
 * when the car offers them.
 */
package com.telriRen.gov.np.ui.screens.nepgo

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import com.telriRen.gov.np.core.NepGoApi

/** A rental car card's pills: seats, gearbox, fuel, the driver's day rate and delivery. */
@Composable
internal fun FlowRowScope.RentScreenCarCardFlowRowLambda(c: NepGoApi.Car) {
    Pill("${c.seats} seats", icon = NgIcons.seat)
    // Any transmission value other than exactly "auto" is shown as Manual.
    Pill(
        if (c.transmission == "auto") "Automatic" else "Manual",
        icon = NgIcons.gear
    )
    // Only the exact fuel value "electric" gets the bolt icon; every other fuel gets the pump
    // icon.
    Pill(
        cap(c.fuel),
        icon = if (c.fuel == "electric") NgIcons.bolt else NgIcons.fuel
    )
    c.driver_per_day?.let {
        Pill("Driver ${money(it)}/day", tone = Ng.green, tint = Ng.greenTint, icon = NgIcons.wheel)
    }
    if (c.delivers) Pill("Delivers", icon = NgIcons.truck)
}
