/*
 * Lays out one vehicle inside the caller's column: a header row with the class icon, a name line,
 * a detail line and the plate badge; an action row only when `onPrimary` is given; then the
 * caller's footer. `primary` chooses between a static pill and a "Set active" button, and `busy`
 * disables only that button. The caller owns all state; this code reads `vehicle` and fires the
 * callbacks.
 */
package com.telriRen.gov.np.ui.screens.nepgo

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telriRen.gov.np.core.NepGoApi

/** Shared vehicle row body — icon + class/make/model/detail lines + plate, then an optional active pill /
 * "Set active" ghost and remove button (when onPrimary != null), then the footer. */
@Composable
fun ColumnScope.VehicleRowContent(vehicle: NepGoApi.Vehicle, primary: Boolean, busy: Boolean, onPrimary: (() -> Unit)?, onRemove: (() -> Unit)?, footer: @Composable () -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
            // A missing class falls back to "car" for the icon only; both text lines pass
            // `vehicle.cls` to `cap` as it is.
            Icon(NgIcons.forRideClass(vehicle.cls ?: "car"), null, Modifier.size(24.dp), tint = Ng.ink)
            Spacer(Modifier.width(10.dp))
            // The weight gives the text column the leftover width, so the plate badge stays at the
            // row's end.
            Column(Modifier.weight(1f)) {
                // When make and model are both null the joined string is empty and blank, so the
                // title falls back to `cap(cls)`; make "Toyota" with a null model gives "Toyota".
                Text(
                    listOfNotNull(vehicle.make, vehicle.model).joinToString(" ").ifBlank { cap(vehicle.cls) },
                    color = Ng.ink,
                    fontSize = 14.5.sp,
                    fontWeight = FontWeight.SemiBold
                )
                // listOfNotNull drops null fields, so colour "Red", year 2019 and seats 4 add "Red
                // ·  2019  ·  4 seats" after the class part.
                Text(
                    listOfNotNull(
                        cap(vehicle.cls),
                        vehicle.colour,
                        vehicle.year?.toString(),
                        vehicle.seats?.let { "$it seats" },
                        vehicle.transmission?.let { cap(it) }).joinToString("  ·  "),
                    color = Ng.muted,
                    fontSize = 12.sp,
                    lineHeight = 16.sp
                )
            }
            PlateBadge(vehicle.plate, false)
    }
    // Without `onPrimary` the whole action row is skipped, including the remove icon even when
    // `onRemove` is set.
    if (onPrimary != null) {
            Spacer(Modifier.height(10.dp))
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                if (primary) {
                    Pill("Active for matching", Ng.green, Ng.greenTint, NgIcons.check)
                } else {
                    GhostButton(
                        "Set active",
                        onClick = onPrimary,
                        compact = true,
                        disabled = busy
                    )
                }
                // The weighted spacer pushes the remove icon to the far end of the row.
                Spacer(Modifier.weight(1f))
                // The active vehicle gets no remove icon; the clip runs before clickable so the
                // touch ripple is circular, and the 7dp padding leaves a 20dp glyph in the 34dp
                // target.
                if (!primary && onRemove != null) Icon(
                    NgIcons.trash,
                    "Remove ${vehicle.plate}",
                    Modifier.size(34.dp).clip(CircleShape).clickable(onClick = onRemove).padding(7.dp),
                    tint = Ng.red
                )
            }
    }
    // The footer is drawn in every case, after the optional action row.
    footer()
}
