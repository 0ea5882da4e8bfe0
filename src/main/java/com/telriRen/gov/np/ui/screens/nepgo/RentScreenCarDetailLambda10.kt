/*
 * Renders a car detail's option toggles and its pick-up line. The driver and delivery choices are
 * written into the two MutableState holders the caller passes in, so the caller owns and reads
 * them. Dividers are drawn only between sections that are actually shown.
 */
package com.telriRen.gov.np.ui.screens.nepgo

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telriRen.gov.np.core.NepGoApi

@Composable
internal fun ColumnScope.RentScreenCarDetailLambda10(
    c: NepGoApi.Car,
    here: Here,
    withDriverDelegate: MutableState<Boolean>,
    deliverDelegate: MutableState<Boolean>,
) {
    // The driver toggle exists only when the car has a day rate, and the !! in its subtitle relies
    // on this check.
    if (c.driver_per_day != null) {
        ToggleRow(
            title = "Add a driver",
            sub = "${money(c.driver_per_day!!)} per day",
            checked = withDriverDelegate.value,
            onChange = { withDriverDelegate.value = it }
        )
    }
    if (c.delivers) {
        // A divider comes before the delivery toggle only if the driver toggle sits above it.
        if (c.driver_per_day != null) HorizontalDivider(color = Ng.line)
        // Delivery needs a known latitude. Without one the toggle is disabled and asks the user to
        // turn on location. With one it shows the location label, or a fallback text.
        val canUse = here.lat != null
        ToggleRow(
            title = "Deliver to my location",
            sub = if (canUse) here.label ?: "Your current location" else "Turn on location to use delivery",
            checked = deliverDelegate.value,
            enabled = canUse,
            onChange = { deliverDelegate.value = it }
        )
    }
    // The pick-up row is hidden when the car is delivered.
    if (!(c.delivers && deliverDelegate.value)) {
        // The divider is drawn only when at least one toggle was shown above the pick-up row.
        if (c.delivers || c.driver_per_day != null) {
            HorizontalDivider(color = Ng.line)
        }
        Row(
            modifier = Modifier.padding(vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(NgIcons.pin, null, Modifier.size(16.dp), tint = Ng.muted)
            Spacer(Modifier.width(8.dp))
            // Null parts are dropped, so area "A" and city "B" give "Pick up at A, B", while a
            // null area gives "Pick up at B".
            Body(
                "Pick up at " + listOfNotNull(c.area_label, c.city).joinToString(", "),
                size = 13.sp
            )
        }
    }
}
