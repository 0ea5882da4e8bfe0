/*
 * Renders the driver and delivery section of the car listing form by reading and writing five
 * MutableState holders owned by the caller, so edits are seen outside this class. Each toggle
 * writes its flag, and while that flag is true the matching price fields appear below it. Hiding a
 * field never clears its text.
 */
package com.telriRen.gov.np.ui.screens.nepgo

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

/**
 * Driver-offer toggle (+ per-day driver price while on) and "Deliver the car"
 * toggle (+ radius / per-km). Two `ToggleRow`s separated by a divider; the
 * numeric fields are digit-filtered.
 */
@Suppress("LocalVariableName")
internal class ListCarFormCardContent(
    private val offerDriver: MutableState<Boolean>,
    private val driverPrice: MutableState<String>,
    private val delivers: MutableState<Boolean>,
    private val radius: MutableState<String>,
    private val perKm: MutableState<String>,
) {
    /**
     * Declared as an extension on ColumnScope, so it can only be called inside a Column, for
     * example as with(content) { Content() }.
     */
    @Composable
    fun ColumnScope.Content() {
        ToggleRow(
            title = "Offer a driver",
            sub = "Renters can add a driver for an extra daily fee.",
            checked = offerDriver.value,
            onToggle = { offerDriver.value = it },
        )
        // Switching the toggle off only hides the field, and driverPrice keeps its last text.
        if (offerDriver.value) {
            // Each keystroke keeps digits only, then the first five. For example, "1,5a00" becomes
            // "1500" and a pasted "1234567" becomes "12345".
            NgField(
                value = driverPrice.value,
                onValue = { driverPrice.value = it.filter(Char::isDigit).take(5) },
                placeholder = "1500",
                label = "Driver per day (रू)",
                keyboardType = KeyboardType.Number,
            )
            Spacer(Modifier.height(6.dp))
        }
        // The divider is always drawn, so the two toggles stay visually apart whichever fields are
        // showing.
        HorizontalDivider(color = Ng.line)
        ToggleRow(
            title = "Deliver the car",
            sub = "Bring it to the renter within a radius, charged per km.",
            checked = delivers.value,
            onToggle = { delivers.value = it },
        )
        if (delivers.value) {
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                // Radius keeps at most three digits, so its largest value is 999, and weight(1f)
                // on both fields splits the row evenly.
                NgField(
                    value = radius.value,
                    onValue = { radius.value = it.filter(Char::isDigit).take(3) },
                    label = "Radius (km)",
                    keyboardType = KeyboardType.Number,
                    modifier = Modifier.weight(1f),
                )
                NgField(
                    value = perKm.value,
                    onValue = { perKm.value = it.filter(Char::isDigit).take(3) },
                    label = "Per km (रू)",
                    keyboardType = KeyboardType.Number,
                    modifier = Modifier.weight(1f),
                )
            }
            Spacer(Modifier.height(6.dp))
        }
    }
}
