/*
 * Draws one car's card in the owner's fleet list: a photo, the title, price and rating, status
 * badges, an optional verification prompt, and a row of actions. The card owns no state. Each
 * action only writes to state objects passed in by the caller: sheet gets a document target,
 * confirmRemove gets the car, and the pause or activate button hands busy, err, tick and scope to
 * setStatus. busy holds a car id, so the caller can show which card has a status change in
 * progress.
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
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.telriRen.gov.np.core.NepGoApi

import kotlinx.coroutines.CoroutineScope

@Composable
internal fun ColumnScope.MyFleetCardContent(
    car: NepGoApi.Car,
    session: NepGoSession?,
    sheet: MutableState<DocTarget?>,
    busy: MutableState<String?>,
    scope: CoroutineScope,
    err: MutableState<String?>,
    tick: MutableIntState,
    onEdit: (NepGoApi.Car) -> Unit,
    confirmRemove: MutableState<NepGoApi.Car?>
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // firstOrNull turns an empty photo list into null instead of throwing, and car.cls is
        // passed along with it.
        CarPhoto(
            car.photos.firstOrNull(),
            Modifier
                .size(width = 84.dp, height = 63.dp)
                .clip(Ng.shapeSm),
            car.cls
        )
        Spacer(Modifier.width(12.dp))
        // weight(1f) gives the text column whatever width is left, so the badge column keeps its
        // natural size, and a long title is cut to one ellipsized line.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                car.title,
                color = Ng.ink,
                fontSize = 15.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = Ng.serif,
                overflow = TextOverflow.Ellipsis,
                softWrap = false,
                maxLines = 1
            )
            // When driver_per_day is null the driver suffix is an empty string, so only the daily
            // price and "/day" show. When it is set, "  ·  driver " and its formatted amount are
            // appended.
            Text(
                money(car.price_per_day) + "/day" + (car.driver_per_day?.let { "  ·  driver ${money(it)}" } ?: ""),
                color = Ng.muted,
                fontSize = 12.5.sp,
                lineHeight = 17.sp
            )
            Row(verticalAlignment = Alignment.CenterVertically) {
                RatingInline(car.rating)
                Text("  ·  ${car.rentals_completed} rentals", color = Ng.muted, fontSize = 12.sp)
            }
        }
        // Listing status and moderation badges
        Column(
            horizontalAlignment = Alignment.End,
            verticalArrangement = Arrangement.spacedBy(4.dp)
        ) {
            // Only the status "active" is shown as "Listed". Any other status string, such as
            // "paused", goes through cap for its label.
            StatusPill(car.status, if (car.status == "active") "Listed" else cap(car.status))
            // The check is against false, not negation, so a null verified value shows no badge.
            if (car.verified == false) {
                Pill("Under review", Ng.amber, Ng.amberTint, NgIcons.clock)
            }
        }
    }
    // The prompt needs both an unverified car and a non-null session. Its action targets the
    // "bluebook" document for this car's id.
    if (car.verified == false && session != null) {
        Spacer(Modifier.height(10.dp))
        CarVerifyPrompt(session, car) {
            sheet.value = DocTarget("bluebook", docTitle("bluebook", null), carId = car.id, subtitle = car.title)
        }
    }
    Spacer(Modifier.height(10.dp))
    Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // busy is compared to this card's id, so only the card being toggled shows a spinner.
        val toggling = busy.value == car.id
        // Every status other than "active" gets the Activate button.
        if (car.status == "active") {
            GhostButton("Pause", busy = toggling, icon = NgIcons.pause, enabled = true,
                onClick = { setStatus(scope, busy, err, tick, car, "paused") })
        } else {
            GhostButton("Activate", tone = Ng.green, busy = toggling,
                icon = NgIcons.play, enabled = true,
                onClick = { setStatus(scope, busy, err, tick, car, "active") })
        }
        GhostButton("Edit", enabled = true, onClick = { onEdit(car) })
        Spacer(Modifier.weight(1f))
        // clickable comes after clip and before padding, so the whole 34dp circle takes taps while
        // the icon is drawn 7dp inside it.
        Icon(
            NgIcons.trash, "Remove",
            Modifier.size(34.dp).clip(CircleShape).clickable { confirmRemove.value = car }.padding(7.dp),
            tint = Ng.red
        )
    }
}
