/*
 * Renders a rider's live trip in Compose and picks a search, on-trip or completed panel from the
 * trip's status, plus the helpers those panels use for map pins, the route line, ETA, timers,
 * share text, plates, the timeline and the dialogs. A single NepGoApi.TripView is passed down
 * through every panel, and each panel keeps its own busy, error and confirm state. Each action
 * runs on the panel's coroutine scope and calls a RiderTrips method. A non-null String that comes
 * back is shown as the error, and a thrown exception is turned into text by errText. Cancel
 * actions go through ConfirmDialog first, and busy is set before the launch and cleared once the
 * outcome is known.
 */
package com.telriRen.gov.np.ui.screens.nepgo

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telriRen.gov.np.core.NepGoApi
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.osmdroid.util.GeoPoint
import java.util.Locale
import kotlin.math.ceil
import kotlin.math.max

/** Map pins for a trip: pickup, drop (skipped when a hire ends where it starts), and the driver's live position. */
fun tripPins(t: NepGoApi.TripView): List<MapPin> {
    // A pickup pin is added only when both of its coordinates are present, so a half-known point
    // yields no pin at all.
    val out = mutableListOf<MapPin>()
    if (t.pickup.lat != null && t.pickup.lng != null)
        out += MapPin(t.pickup.lat!!, t.pickup.lng!!, PinKind.Pickup)
    val drop = t.drop
    // For a driver_hire whose drop equals the pickup exactly, the drop pin is left out because it
    // would sit on top of the pickup pin. A ride with identical ends still gets both pins.
    if (drop.lat != null && drop.lng != null && !(t.kind == "driver_hire" && drop.lat == t.pickup.lat && drop.lng == t.pickup.lng))
        out += MapPin(drop.lat!!, drop.lng!!, PinKind.Drop)
    // The driver pin is added last and carries the heading as a Float, or null when there is no
    // heading. Without a driver location the list has at most two pins.
    t.driver?.location?.let { out += MapPin(it.lat, it.lng, PinKind.Driver, it.heading?.toFloat()) }
    return out
}

/** Pickup → drop segment, or null when either end is unknown or both coincide. */
fun tripRoute(t: NepGoApi.TripView): Pair<GeoPoint, GeoPoint>? {
    val a = t.pickup; val b = t.drop
    if (a.lat == null || a.lng == null || b.lat == null || b.lng == null) return null
    // Identical ends give no segment instead of a zero-length line, whatever the trip kind.
    if (a.lat == b.lat && a.lng == b.lng) return null
    return GeoPoint(a.lat!!, a.lng!!) to GeoPoint(b.lat!!, b.lng!!)
}

/** Rough single-mid-speed estimate, once the driver's real position is known. */
fun etaMinutes(fromLat: Double, fromLng: Double, toLat: Double, toLng: Double): Int {
    // The straight-line haversine distance is stretched by 1.3 to allow for roads, then timed at
    // 22 km/h. For example, 5 km becomes 6.5 km, which takes 17.7 minutes and rounds up to 18.
    val km = haversineKm(fromLat, fromLng, toLat, toLng) * 1.3
    val minutes = (km / 22.0) * 60.0
    // Rounding up and flooring at 1 mean a driver at the pickup still shows "1 min", never 0.
    return max(1, ceil(minutes).toInt())
}

/**
 * Formats milliseconds as minutes:seconds, so 125_400 ms becomes 125 s and reads "2:05". Negative
 * input is clamped to "0:00", and Locale.US keeps the digits ASCII.
 */
fun mmss(ms: Long): String {
    val s = (ms / 1000).coerceAtLeast(0)
    return "%d:%02d".format(Locale.US, s / 60, s % 60)
}

// ── Live trip panel: crossfades between searching → on-trip → completed ──
@Composable
fun RiderLivePanel(trips: RiderTrips, t: NepGoApi.TripView) {
    // isSearching is tested before the completed status, so a searching trip always shows the
    // search panel. The string key is what AnimatedContent compares when deciding to crossfade,
    // which it does only when the key changes.
    AnimatedContent(
        targetState = when { t.isSearching -> "search"; t.status == "completed" -> "done"; else -> "live" },
        transitionSpec = { fadeIn(tween(260)) togetherWith fadeOut(tween(180)) }, label = "rider-live",
    ) { state ->
        Column(Modifier.fillMaxWidth()) {
            when (state) {
                "search" -> SearchingPanel(trips, t)
                "done" -> CompletedPanel(trips, t)
                else -> OnTripPanel(trips, t)
            }
        }
    }
}

// ─────────────────────────────────────────────────────────────────────
// 1. Finding your ride — expanding pulse rings, timer, offers.
// ─────────────────────────────────────────────────────────────────────

@Composable
private fun PulseRings(icon: ImageVector) {
    // The transition and its progress value survive recomposition, so the rings keep animating
    // smoothly while the panel redraws each second.
    val transition = rememberInfiniteTransition("pulse")
    // p runs linearly from 0 to 1 every 1.8 s and then restarts, so the rings never ease in or
    // out.
    val p by transition.animateFloat(
        initialValue = 0f, targetValue = 1f,
        animationSpec = infiniteRepeatable(tween(1800, easing = LinearEasing)), label = "a",
    )
    Box(Modifier.size(150.dp), contentAlignment = Alignment.Center) {
        Canvas(Modifier.matchParentSize()) {
            repeat(3) { i ->
                val phase = (p + i / 3f) % 1f
                drawCircle(
                    color = Ng.green.copy(alpha = (1f - phase) * 0.5f),
                    radius = (size.minDimension / 2f) * (0.3f + 0.7f * phase),
                    style = Stroke(width = 3.dp.toPx()),
                )
            }
        }
        // The icon disc is drawn after the Canvas, so it sits on top of the rings' small starting
        // radius.
        Box(Modifier.size(58.dp).clip(CircleShape).background(Ng.ink), contentAlignment = Alignment.Center) {
            Icon(icon, null, Modifier.size(28.dp), tint = Color.White)
        }
    }
}

@Composable
private fun SearchingPanel(trips: RiderTrips, t: NepGoApi.TripView) {
    // Actions are launched on this scope, so their coroutines are tied to this panel's time in the
    // composition.
    val scope = rememberCoroutineScope()
    val now = rememberNow()
    // busy holds a tag naming which action is running, not a Boolean. Only the "cancel" tag drives
    // the cancel button's spinner, and the same state is handed to each offer card.
    var busy by remember { mutableStateOf<String?>(null) }
    var err by remember { mutableStateOf<String?>(null) }
    var confirmCancel by remember { mutableStateOf(false) }
    // Without expires_at_ms, the request is treated as open for 600_000 ms (ten minutes) after it
    // was hailed, which matches the text in EndedCard.
    val deadline = t.expires_at_ms ?: (t.hailed_at_ms + 600_000)
    // left goes negative once the deadline passes, and mmss then shows 0:00 rather than a negative
    // time.
    val left = deadline - now
    val noun = if (t.kind == "driver_hire") "a driver for your car"
        else "your " + (t.class_label.takeIf { it.isNotBlank() } ?: "ride")
    Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
        PulseRings(NgIcons.forRideClass(t.vehicle_class))
        SerifTitle("Finding $noun", 22.sp)
        Spacer(Modifier.height(6.dp))
        // A scheduled time takes precedence over the driver count. When both are null the text
        // starts straight at "Request open". With one driver it reads "1 nearby driver notified.",
        // and with three it reads "3 nearby drivers notified."
        val scheduledNote = t.scheduled_for_ms?.let { "Scheduled pickup at ${clock(it)}. " }
            ?: trips.driversNotified?.let {
                if (it == 0) "No drivers online nearby yet. "
                else "$it nearby driver${if (it == 1) "" else "s"} notified. "
            }
        Text(
            (scheduledNote ?: "") + "Request open for ${mmss(left)}",
            color = Ng.muted, fontSize = 13.sp, textAlign = TextAlign.Center,
            modifier = Modifier.fillMaxWidth(), lineHeight = 18.sp,
        )

        Spacer(Modifier.height(14.dp))
        // The request, summarised.
        NgCard(pad = 14.dp) {
            // For a hire, a drop labelled "As directed" is passed as null so that no drop line is
            // shown. Rides pass the label unchanged.
            RouteLines(pickup = t.pickup.label,
                drop = if (t.kind == "driver_hire") t.drop.label.takeIf { it != "As directed" } else t.drop.label)
            Spacer(Modifier.height(10.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                Pill(if (t.pay_method == "qr") "QR pay" else "Cash",
                    icon = if (t.pay_method == "qr") NgIcons.qr else NgIcons.cash)
                Spacer(Modifier.width(6.dp))
                // Hours are truncated by toInt, so 2.5 shows as "2 h", and a missing value shows
                // "0 h". Rides show the distance only when it is known.
                if (t.kind == "driver_hire") Pill("${t.hours?.toInt() ?: 0} h · ${cap(t.vehicle_class)}", icon = NgIcons.clock)
                else t.distance_km?.let { Pill(km(it), icon = NgIcons.route) }
                Spacer(Modifier.weight(1f))
                Text(money(t.fare_estimate_npr), color = Ng.ink, fontSize = 17.sp, fontWeight = FontWeight.Bold, fontFamily = Ng.serif)
            }
        }
    }

    // With auto_accept the rider never chooses, so the offer list is not drawn at all.
    if (t.auto_accept) {
        Spacer(Modifier.height(10.dp))
        InfoNote("The first nearby driver to accept is assigned to you automatically.", NgIcons.shield)
    } else {
        SectionHeader(if (t.offers.isEmpty()) "Driver offers" else "Choose your driver")
        if (t.offers.isEmpty()) {
            InfoNote("Drivers who accept will appear here. Pick the one you like.", NgIcons.user)
        }
        t.offers.forEach { offer ->
            val etaMin = offer.eta_seconds?.let { max(1, (it / 60).toInt()) }
            NgCard(Modifier.padding(bottom = 8.dp)) {
                OfferCard(offer, etaMin, now, busy, scope, err, trips, t)
            }
        }
    }
    ErrorNote(err)

    Spacer(Modifier.height(14.dp))
    // Tapping only opens the confirmation. The request is cancelled in onConfirm below.
    GhostButton("Cancel request", Modifier.fillMaxWidth(), color = Ng.red, busy = busy == "cancel",
        onClick = { confirmCancel = true })
    if (confirmCancel) {
        ConfirmDialog("Cancel this request?", "Nearby drivers will stop seeing it.", "Cancel request",
            onDismiss = { confirmCancel = false },
            onConfirm = {
                confirmCancel = false; busy = "cancel"; scope.launch {
                    // A returned message counts as an error too. recoverCatching runs only when
                    // cancelRequest throws, and busy is cleared in both cases.
                    runCatching { trips.cancelRequest(t) }
                        .onSuccess { m -> m?.let { err = it } }
                        .recoverCatching { err = errText(it) }
                    busy = null
                }
            })
    }
}

// ─────────────────────────────────────────────────────────────────────
// 2. On the trip — status cards, live driver, timeline.
// ─────────────────────────────────────────────────────────────────────

@Composable
private fun OnTripPanel(trips: RiderTrips, t: NepGoApi.TripView) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    var busy by remember { mutableStateOf(false) }
    var err by remember { mutableStateOf<String?>(null) }
    var confirmCancel by remember { mutableStateOf(false) }

    val driverLoc = t.driver?.location
    val pickup = t.pickup
    val isHire = t.kind == "driver_hire"
    // The branches are checked in order. "accepted" and "at_pickup" win over the hire check, so a
    // hire shows the hire text only once it is past pickup. Any other status of a ride reads as
    // heading to the drop.
    val (title, body) = when {
        t.status == "accepted" -> {
            // An ETA needs both the driver's live fix and the pickup coordinates. When either is
            // missing the text falls back to "Heading to your pickup".
            val eta = if (driverLoc != null && pickup.lat != null && pickup.lng != null)
                etaMinutes(driverLoc.lat, driverLoc.lng, pickup.lat!!, pickup.lng!!) else null
            "Driver is on the way" to (if (eta != null) "Arriving in about $eta min" else "Heading to your pickup")
        }
        t.status == "at_pickup" -> "Your driver has arrived" to "Meet them at the pickup point"
        isHire -> "Driver hire in progress" to "Your driver is at the wheel"
        else -> "On the way" to ("Heading to " + (t.drop.label ?: "your destination"))
    }

    Eyebrow(if (isHire) "Driver hire" else (t.class_label.takeIf { it.isNotBlank() } ?: "Ride"), Ng.green)
    Spacer(Modifier.height(4.dp))
    SerifTitle(title, 24.sp)
    Body(body)

    Spacer(Modifier.height(14.dp))
    // The pins are built once per recomposition and their count goes to NepGoMap as the tag, so a
    // driver pin appearing or vanishing changes it.
    val pins = tripPins(t)
    NepGoMap(Modifier.fillMaxWidth().height(190.dp), pins, tripRoute(t), tag = pins.size)
    Spacer(Modifier.height(14.dp))
    t.driver?.let { d ->
        NgCard {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Avatar(d.avatar_photo_id, d.name, size = 58.dp)
                Spacer(Modifier.width(14.dp))
                Column(Modifier.weight(1f)) {
                    Text(d.name ?: "Your driver",
                        color = Ng.ink, fontSize = 17.sp, fontWeight = FontWeight.Bold, fontFamily = Ng.serif)
                    RatingInline(d.rating, d.trips)
                }
            }
            // Vehicle details are hidden on a hire, since the driver is using the rider's car.
            d.vehicle?.let { v ->
                if (!isHire) {
                    Spacer(Modifier.height(14.dp))
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Column(Modifier.weight(1f)) {
                            // make and model are joined when present. If both are missing the
                            // joined string is blank, and the capitalised class is shown instead.
                            Text(listOfNotNull(v.make, v.model).joinToString(" ").ifBlank { cap(v.cls) },
                                color = Ng.ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                            Text(listOfNotNull(v.colour, v.year?.toString(), v.seats?.let { "$it seats" })
                                .joinToString("  ·  "), color = Ng.muted, fontSize = 12.5.sp, lineHeight = 17.sp)
                        }
                        PlateBadge(v.plate)
                    }
                }
            }
        }
    }
    SectionHeader("Trip")
    NgCard {
        StatusTimeline(t)
        Spacer(Modifier.height(12.dp))
        HorizontalDivider(color = Ng.line)
        Spacer(Modifier.height(12.dp))
        // A hire may pass a null drop so no drop line appears, while a ride falls back to
        // "Destination".
        RouteLines(pickup = pickup.label, drop = if (isHire) t.drop.label else (t.drop.label ?: "Destination"))
        Spacer(Modifier.height(12.dp))
        KeyValue(if (isHire) "Estimate · ${t.hours?.toInt() ?: 0} h" else "Fare estimate",
            money(t.fare_estimate_npr), strong = true)
        KeyValue("Payment", if (t.pay_method == "qr") "QR at drop-off" else "Cash to driver")
        t.note?.let { KeyValue("Your note", it) }
    }

    ErrorNote(err)
    Spacer(Modifier.height(14.dp))
    Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        GhostButton("Share trip", Modifier.weight(1f), icon = NgIcons.share) {
            // Sharing works entirely on the device from the current view, with no network call.
            shareText(ctx, "My NepGo trip", shareBody(t))
        }
        GhostButton("Cancel", Modifier.weight(1f), color = Ng.red, busy = busy,
            onClick = { confirmCancel = true })
    }
    if (confirmCancel) {
        ConfirmDialog("Cancel this trip?",
            "Your driver is already assigned. Cancel only if you no longer need the ride.",
            "Cancel trip", onDismiss = { confirmCancel = false }, onConfirm = {
                confirmCancel = false; busy = true; scope.launch {
                    // This follows the same pattern as the request cancel, but busy is a Boolean
                    // here because cancel is the panel's only action.
                    runCatching { trips.cancelRide(t) }
                        .onSuccess { m -> m?.let { err = it } }
                        .recoverCatching { err = errText(it) }
                    busy = false
                }
            })
    }
}

/** Shareable trip details as readable text, ending with a map link to the current position. */
private fun shareBody(t: NepGoApi.TripView): String = buildString {
    append("I'm on a NepGo ")
    append(if (t.kind == "driver_hire") "driver hire" else "ride")
    // The driver clause is added only when a driver is assigned, and the vehicle clause only when
    // a vehicle is attached.
    t.driver?.let { d ->
        append(" with ").append(d.name ?: "my driver")
        d.vehicle?.let { v ->
            append(" (").append(listOfNotNull(v.colour, v.make, v.model).joinToString(" "))
                .append(", plate ").append(v.plate).append(")")
        }
    }
    append(".\n")
    t.pickup.label?.let { append("From: ").append(it).append("\n") }
    t.drop.label?.let { append("To: ").append(it).append("\n") }
    // Underscores in the status become spaces, so "at_pickup" reads "at pickup".
    append("Status: ").append(t.status.replace('_', ' ')).append("\n")
    // Driver's live fix if known, else the pickup point.
    append("Live position: https://www.openstreetmap.org/?mlat=")
        .let { _ ->
            val lat = t.driver?.location?.lat ?: t.pickup.lat ?: 0.0
            val lng = t.driver?.location?.lng ?: t.pickup.lng ?: 0.0
            // The coordinates come from the driver fix, then the pickup, then 0.0. The pair is
            // written twice, once for the marker and once for the map centre at zoom 16.
            append(lat).append("&mlon=").append(lng).append("#map=16/").append(lat).append("/").append(lng)
        }
}

/** Registration plate: white label, ink border. */
@Composable
fun PlateBadge(plate: String, big: Boolean = true) {
    Box(
        Modifier.clip(Ng.shapeSm).background(Color.White)
            .border(2.dp, Ng.ink, Ng.shapeSm)
            .padding(horizontal = if (big) 12.dp else 8.dp, vertical = if (big) 8.dp else 4.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        // Locale.ROOT keeps upper-casing the same whatever the device language, for example
        // avoiding the Turkish dotted capital I.
        Text(plate.uppercase(Locale.ROOT), color = Ng.ink,
            fontSize = if (big) 19.sp else 13.sp, fontWeight = FontWeight.Black,
            fontFamily = FontFamily.Monospace, letterSpacing = 1.sp)
    }
}

/** Vertical status timeline: reached steps green, the latest one larger, the rest muted. */
@Composable
fun StatusTimeline(t: NepGoApi.TripView) {
    val isHire = t.kind == "driver_hire"
    // Each step's reached flag is set on its own, not inferred from earlier steps. "Requested" is
    // always reached, and the last step is reached only on status "completed", not when
    // ended_at_ms is set.
    val steps = listOf(
        Triple("Requested", t.hailed_at_ms, true),
        Triple("Driver assigned", t.accepted_at_ms, t.accepted_at_ms != null),
        Triple("Driver arrived", t.arrived_at_ms, t.arrived_at_ms != null),
        Triple(if (isHire) "Hire started" else "Trip started", t.started_at_ms, t.started_at_ms != null),
        Triple(if (isHire) "Hire finished" else "Arrived", t.ended_at_ms, t.status == "completed"),
    )
    // Because the first step is always reached, this index is at least 0. For example, with
    // accepted and arrived times set but no start time, the flags are T,T,T,F,F and the index is
    // 2.
    val latestReachedIdx = steps.indexOfLast { it.third }
    // The dot box is one text line tall, using the same 19.sp as the label's lineHeight, so the
    // dot lines up with the label's first line even when it wraps.
    val lineH = with(androidx.compose.ui.platform.LocalDensity.current) { 19.sp.toDp() }
    steps.forEachIndexed { i, (label, at, reached) ->
        Row(Modifier.fillMaxWidth().height(IntrinsicSize.Min), verticalAlignment = Alignment.Top) {
            Column(Modifier.width(18.dp).fillMaxHeight(), horizontalAlignment = Alignment.CenterHorizontally) {
                // Dot centred on the first line of the row's text.
                val lineColor = if (reached) Ng.green else Ng.lineStrong
                Box(Modifier.height(lineH), contentAlignment = Alignment.Center) {
                    Box(
                        Modifier.size(if (i == latestReachedIdx) 14.dp else 10.dp)
                            .clip(CircleShape)
                            .background(if (reached) lineColor else Color.White)
                            .border(2.dp, lineColor, CircleShape),
                    )
                }
                // Every step except the last draws a connector below its dot, stretched by weight
                // to the row height measured through IntrinsicSize.Min.
                if (i < steps.lastIndex) {
                    // A segment is green only when it lies above the latest reached step. With
                    // index 2, segments 0 and 1 are green and the rest are grey.
                    Box(Modifier.width(2.dp).weight(1f)
                        .background(if (i < latestReachedIdx) Ng.green else Ng.line))
                }
            }
            Spacer(Modifier.width(10.dp))
            Text(label, color = if (reached) Ng.ink else Ng.faint,
                fontSize = 13.5.sp, fontWeight = if (i == latestReachedIdx) FontWeight.Bold else FontWeight.Normal,
                modifier = Modifier.weight(1f).padding(bottom = if (i < steps.lastIndex) 12.dp else 0.dp),
                lineHeight = 19.sp)
            // A time is shown only for reached steps with a positive timestamp, so a missing or
            // zero time leaves the row without a clock.
            if (reached && at != null && at > 0) {
                Text(clock(at), color = Ng.muted, fontSize = 12.sp, lineHeight = 19.sp)
            }
        }
    }
}

// ─────────────────────────────────────────────────────────────────────
// 3. Completed — fare, payment hint, rating, dismiss.
// ─────────────────────────────────────────────────────────────────────

@Composable
private fun CompletedPanel(trips: RiderTrips, view: NepGoApi.TripView) {
    val scope = rememberCoroutineScope()
    // The star count starts at 0, which keeps the submit button disabled until the rider picks a
    // rating.
    var stars by remember { mutableIntStateOf(0) }
    var comment by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    var err by remember { mutableStateOf<String?>(null) }
    val driver = view.driver

    Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
        // Success chip + fare.
        Box(Modifier.size(64.dp).clip(CircleShape).background(Ng.greenTint), contentAlignment = Alignment.Center) {
            Icon(NgIcons.check, null, Modifier.size(32.dp), tint = Ng.green)
        }
        Spacer(Modifier.height(10.dp))
        SerifTitle(if (view.kind == "driver_hire") "Hire complete" else "You've arrived", 24.sp)
        Spacer(Modifier.height(4.dp))
        // The headline shows view.fare. The estimate is added below only when a final fare exists
        // and differs from it.
        Text(money(view.fare), color = Ng.ink, fontSize = 40.sp, fontWeight = FontWeight.Bold, fontFamily = Ng.serif)
        Body(if (view.pay_method == "qr") "Pay your driver by QR" else "Pay your driver in cash",
            modifier = Modifier.padding(top = 2.dp))
        if (view.final_fare_npr != null && view.fare_estimate_npr != null && view.final_fare_npr != view.fare_estimate_npr) {
            Body("Estimate was ${money(view.fare_estimate_npr)}", size = 12.sp)
        }
    }

    Spacer(Modifier.height(16.dp))
    NgCard {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Avatar(driver?.avatar_photo_id, driver?.name, size = 44.dp)
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                Text("How was ${firstName(driver?.name)}?", color = Ng.ink,
                    fontSize = 16.sp, fontWeight = FontWeight.Bold, fontFamily = Ng.serif)
                Text("Your rating helps keep NepGo safe.", color = Ng.muted, fontSize = 12.5.sp, lineHeight = 17.sp)
            }
        }
        Spacer(Modifier.height(12.dp))
        Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
            StarPicker(stars, size = 44.dp) { stars = it }
        }
        Spacer(Modifier.height(10.dp))
        NgField(comment, { comment = it }, "Comment (optional)", placeholder = "Anything we should know?",
            singleLine = false, maxLength = 280)
    }

    ErrorNote(err)
    Spacer(Modifier.height(14.dp))
    InkButton("Submit rating", enabled = stars > 0, busy = busy, color = Ng.green) {
        // The previous error is cleared before resubmitting, so a stale message does not stay
        // alongside the new attempt.
        busy = true; err = null; scope.launch {
            // A blank comment is sent as null instead of an empty string.
            runCatching { trips.submitRating(view, stars, comment.ifBlank { null }) }
                .onSuccess { m -> m?.let { err = it } }
                .recoverCatching { err = errText(it) }
            busy = false
        }
    }
    Spacer(Modifier.height(8.dp))
    // "NOT NOW" calls trips.dismiss directly, with no rating, no confirmation and no busy state.
    Text("NOT NOW", color = Ng.muted, fontSize = 12.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.4.sp,
        modifier = Modifier.fillMaxWidth().clip(Ng.shapeSm).clickableNoRipple { trips.dismiss() }.padding(12.dp),
        textAlign = TextAlign.Center)
}

/** Red/amber inset card for ended outcomes (expired, cancelled). */
@Composable
fun EndedCard(t: NepGoApi.TripView, onDone: () -> Unit) {
    // Any status other than "expired" gets the red cancelled styling.
    val expired = t.status == "expired"
    NgCard(color = if (expired) Ng.amberTint else Ng.redTint, border = Color.Transparent) {
        Eyebrow(if (expired) "No driver found" else "Trip cancelled", if (expired) Ng.amber else Ng.red)
        Spacer(Modifier.height(4.dp))
        SerifTitle(if (expired) "Nobody accepted in time" else "This trip was cancelled", 19.sp)
        Spacer(Modifier.height(4.dp))
        Body(
            if (expired)
                "Requests stay open for 10 minutes. Try again, or pick another class with more drivers nearby."
            else t.cancel_reason?.let { cap(it) } ?: "The trip ended before pickup.",
        )
        Spacer(Modifier.height(10.dp))
        GhostButton("OK", small = true, onClick = onDone)
    }
}

/** Themed confirmation dialog. */
@Composable
fun ConfirmDialog(title: String, body: String, confirm: String,
                  onDismiss: () -> Unit, onConfirm: () -> Unit) {
    // The Keep button and a tap outside both call onDismiss, so closing the dialog never confirms.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onConfirm) { Text(confirm) } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Keep") } },
        title = { SerifTitle(title, 20.sp) },
        text = { Body(body, size = 14.sp) },
        containerColor = Ng.paper,
    )
}
