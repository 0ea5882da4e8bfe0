/*
 * Compose screens and effects for the driver side of NepGo, all reading and writing one shared
 * DriverHub. DriverHubEffects keeps that hub in step with the server: it reloads on each tick,
 * then polls the active trip, the request board and the live position every four seconds.
 * DriverHomeTab picks exactly one screen from the hub's state, in a fixed order of precedence.
 * Each button sets local busy and error state before it launches a suspend helper, and that helper
 * clears the busy state and reports any failure into the error state. After a change, the tabs ask
 * for fresh data with hub.refresh or by writing hub.active and hub.finished directly.
 */
package com.telriRen.gov.np.ui.screens.nepgo

import android.location.Location
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telriRen.gov.np.core.NepGoApi
import com.telriRen.gov.np.core.NepGoApi.TripView
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.time.Instant

/** The driver tabs: Home (apply, go online, the request board, the active trip), Earnings and Vehicles. */

/**
 * Keeps the hub current: reloads the driver record whenever [DriverHub.tick] moves, and while
 * online or on a trip polls the active trip and the board and sends the live position.
 */
@Composable
internal fun DriverHubEffects(hub: DriverHub, live: State<Location?>) {
    // The effect restarts on every tick change. It runs syncActive after reload so the active trip
    // is checked against the freshly loaded driver record.
    LaunchedEffect(hub.tick) {
        hub.reload()
        syncActive(hub)
    }
    // The loop restarts whenever approval, online state or the active trip id changes. Its
    // condition is checked on each pass, so polling ends once the driver is offline with no trip
    // or is not approved.
    LaunchedEffect(hub.approved, hub.online, hub.active?.id) {
        while (hub.approved && (hub.online || hub.active != null)) {
            syncActive(hub)
            // The board is fetched only while online with no active trip. A failed fetch leaves
            // the previous board in place.
            if (hub.online && hub.active == null) runCatching { NepGoApi.board() }.onSuccess { hub.board = it }
            // The position is sent only when a live fix exists, and the bearing goes with it only
            // when the fix has one. Success clears pingErr; failure stores the text that
            // DriverBoard shows as a warning.
            live.value?.let { l ->
                runCatching { NepGoApi.driverLocation(l.latitude, l.longitude, if (l.hasBearing()) l.bearing.toDouble() else null) }
                    .onSuccess { hub.pingErr = null }.onFailure { hub.pingErr = errText(it) }
            }
            // There are four seconds between passes. The delay is also where a key change cancels
            // the running loop.
            delay(4_000)
        }
    }
}

/** Takes my live driver-side trip from /active; a trip that left it is looked up once to show how it ended. */
private suspend fun syncActive(hub: DriverHub) {
    // A failed /active call returns without touching the hub, so a network error never clears the
    // current trip. A trip held in any role other than driver counts as no trip.
    val t = runCatching { NepGoApi.active() }.getOrElse { return }?.takeIf { it.role == "driver" }
    val prev = hub.active
    // A live trip simply replaces the active one, so repeated polls keep it current.
    if (t != null && t.isLive) { hub.active = t; return }
    // If nothing was active, nothing has ended and there is nothing to report.
    if (prev == null) return
    hub.active = null
    // A trip that /active still returns but that is no longer live is used as is; otherwise it is
    // fetched once by its old id. Only a completed trip becomes finished, so a cancelled trip or a
    // failed lookup just clears the active trip.
    val ended = t ?: runCatching { NepGoApi.trip(prev.id) }.getOrNull()
    if (ended?.status == "completed") hub.finished = ended
}

/** Moves the trip to [next] and hands the server's view to [onUpdate]. */
internal suspend fun advanceTrip(
    onUpdate: (TripView) -> Unit, trip: TripView, next: String, err: MutableState<String?>, busy: MutableState<String?>,
) {
    // The third argument to progress is passed as null. Any throw from progress or from onUpdate
    // lands in err, and busy is cleared on both paths.
    try { onUpdate(NepGoApi.progress(trip.id, next, null)) } catch (e: Throwable) { err.value = errText(e) }
    busy.value = null
}

/** The active trip card: the rider, the route and the fare. */
@Composable
internal fun ColumnScope.ActiveDriverTripCardBody(trip: TripView, hire: Boolean, dropSame: Boolean, rider: NepGoApi.Person?) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Avatar(rider?.avatar_photo_id, rider?.name, 44.dp)
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(rider?.name ?: "Rider", color = Ng.ink, fontSize = 15.sp, fontWeight = FontWeight.Bold)
            rider?.phone?.let { Text(it, color = Ng.muted, fontSize = 12.5.sp) }
        }
        // The pill shows the QR icon only for "qr"; every other pay method shows cash.
        Pill(cap(trip.pay_method), Ng.ink, Ng.line, if (trip.pay_method == "qr") NgIcons.qr else NgIcons.cash)
    }
    Spacer(Modifier.height(10.dp))
    // For a hire whose drop matches the pickup, the drop line is passed as null.
    RouteLines(trip.pickup.label, if (hire && dropSame) null else trip.drop.label)
    // The estimate is preferred and fare is the fallback. Hires label the amount as an estimate.
    KeyValue(if (hire) "Estimate" else "Fare", money(trip.fare_estimate_npr ?: trip.fare), strong = true)
}

/** The trip's reference lines under the card. */
@Composable
internal fun ColumnScope.ActiveDriverTripFooter(trip: TripView) {
    // Only the requested time is always shown; the other lines appear when their values are
    // present, and a blank note is skipped.
    KeyValue("Requested", clock(trip.hailed_at_ms))
    trip.accepted_at_ms?.let { KeyValue("Accepted", clock(it)) }
    trip.distance_km?.let { KeyValue("Distance", km(it)) }
    trip.note?.takeIf { it.isNotBlank() }?.let { KeyValue("Note", it) }
}

/** The completion dialog's confirm label. */
@Composable
internal fun ActiveDriverTripEndLabel() { Text("Complete", fontWeight = FontWeight.Bold) }

/** The vehicle form's fields. */
@Composable
internal fun VehicleFields(form: VehicleForm) {
    // The plate is uppercased on every edit, so stored plates never hold lowercase letters.
    NgField(form.plate, { form.plate = it.uppercase() }, label = "Number plate", placeholder = "BA 2 PA 1234", maxLength = 16)
    Spacer(Modifier.height(8.dp))
    // Each pair maps a stored key to its label, so form.cls holds the key, for example "comfort",
    // not "Comfort".
    Segmented(listOf("bike" to "Bike", "car" to "Car", "comfort" to "Comfort", "xl" to "XL"), form.cls, { form.cls = it })
    Spacer(Modifier.height(8.dp))
    NgField(form.make, { form.make = it }, label = "Make", capitalizeWords = true, maxLength = 30)
    NgField(form.model, { form.model = it }, label = "Model", capitalizeWords = true, maxLength = 30)
    // Year and seats keep digits only, capped at four and two characters.
    NgField(form.year, { form.year = it.filter(Char::isDigit) }, label = "Year", keyboardType = KeyboardType.Number, maxLength = 4)
    NgField(form.colour, { form.colour = it }, label = "Colour", capitalizeWords = true, maxLength = 20)
    NgField(form.seats, { form.seats = it.filter(Char::isDigit) }, label = "Seats", keyboardType = KeyboardType.Number, maxLength = 2)
    Spacer(Modifier.height(8.dp))
    Segmented(listOf("petrol" to "Petrol", "diesel" to "Diesel", "ev" to "Electric"), form.fuel, { form.fuel = it })
    Spacer(Modifier.height(8.dp))
    Segmented(listOf("manual" to "Manual", "automatic" to "Automatic"), form.trans, { form.trans = it })
}

/** Home: apply to drive, the review state, going online, the board, the active trip and the finished trip's rating. */
@Composable
internal fun DriverHomeTab(hub: DriverHub, session: NepGoSession, here: Here, live: State<Location?>) {
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp)) {
        val me = hub.me
        val active = hub.active
        val fin = hub.finished
        // Order decides the screen. An approved driver with an active trip sees the trip, not the
        // board, and a finished trip's rating comes before the review notice and the board.
        when {
            !hub.loaded -> LoadingBlock("Loading your driver profile")
            me == null -> DriverApply(hub, session)
            active != null -> ActiveDriverTrip(hub, active, live)
            fin != null -> DriverFinished(hub, fin)
            !hub.approved -> DriverInReview(me, session)
            else -> DriverBoard(hub, session, live)
        }
        // The load error sits under every state, and its retry calls hub.refresh.
        ErrorNote(hub.loadErr) { hub.refresh() }
    }
}

@Composable
private fun DriverApply(hub: DriverHub, session: NepGoSession) {
    val scope = rememberCoroutineScope()
    val form = remember { VehicleForm() }
    val licence = remember { mutableStateOf("") }
    // New applications start with rides selected.
    val services = remember { mutableStateOf(setOf("ride")) }
    val err = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    SerifTitle("Drive with NepGo", 24.sp)
    Body("Take rides, or drive riders' own cars by the hour.")
    Spacer(Modifier.height(14.dp))
    NgField(licence.value, { licence.value = it }, label = "Driving licence number", maxLength = 30)
    Spacer(Modifier.height(8.dp))
    ServiceSwitches(services)
    SectionHeader("Your vehicle")
    VehicleFields(form)
    if (err.value.isNotEmpty()) ErrorNote(err.value)
    Spacer(Modifier.height(12.dp))
    // Apply is enabled only with a licence, a plate of at least three characters after trimming,
    // and at least one service. For example, " AB " trims to "AB", which is two characters, so the
    // button stays disabled.
    InkButton("Apply to drive", enabled = licence.value.isNotBlank() && form.plate.trim().length >= 3 && services.value.isNotEmpty(),
        busy = busy.value, color = Ng.green) {
        busy.value = true; err.value = ""
        // On success the hub is refreshed and the session profile is reloaded in a separate
        // coroutine.
        scope.launch { applyDriverOnboarding(form, { hub.refresh(); scope.launch { session.refreshMe() } }, licence, services, err, busy) }
    }
}

@Composable
private fun ServiceSwitches(services: MutableState<Set<String>>) {
    listOf("ride" to "Rides", "driver_hire" to "Driver hire").forEach { (key, label) ->
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text(label, Modifier.weight(1f), color = Ng.ink, fontSize = 14.sp)
            // Services are a set, so switching one on twice adds no duplicate and switching it off
            // removes it fully.
            Switch(checked = key in services.value, onCheckedChange = { on ->
                services.value = if (on) services.value + key else services.value - key
            })
        }
    }
}

@Composable
private fun DriverInReview(me: NepGoApi.DriverMe, session: NepGoSession) {
    NgCard {
        // Only "rejected" gets the red notice; every other status is shown as received and under
        // review.
        Eyebrow(if (me.status == "rejected") "Not approved" else "Application received", if (me.status == "rejected") Ng.red else Ng.amber)
        Spacer(Modifier.height(4.dp))
        SerifTitle(if (me.status == "rejected") "Your application wasn't approved" else "We're reviewing your application", 19.sp)
        Spacer(Modifier.height(6.dp))
        // The list of missing documents comes from the session's profile, not from the hub's
        // driver record.
        val missing = session.me?.driver?.missing.orEmpty()
        if (missing.isNotEmpty()) {
            Body("Still needed:")
            missing.forEach { n ->
                Row(Modifier.padding(vertical = 3.dp), verticalAlignment = Alignment.CenterVertically) {
                    KycChip(n.needState()); Spacer(Modifier.width(8.dp))
                    // A blank label falls back to the kind with underscores turned to spaces and
                    // capitalised, so "id_card" reads as cap("id card").
                    Text(n.label.ifBlank { cap(n.kind.replace('_', ' ')) }, color = Ng.ink, fontSize = 14.sp)
                }
            }
            Spacer(Modifier.height(8.dp))
            // Opening documents only switches the session's driver tab to "docs".
            InkButton("Open documents", icon = NgIcons.doc) { session.driverTab = "docs" }
        } else Body("You'll be able to go online once you're approved.")
    }
}

@Composable
private fun DriverBoard(hub: DriverHub, session: NepGoSession, live: State<Location?>) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val toggling = remember { mutableStateOf(false) }
    val toggleErr = remember { mutableStateOf("") }
    // The local choice is seeded from hub.services once, when this screen first composes.
    val services = remember { mutableStateOf(hub.services) }
    SerifTitle(if (hub.online) "You're online" else "You're offline", 24.sp)
    Body(if (hub.online) "New requests near you show up below." else "Go online to get ride requests.")
    Spacer(Modifier.height(12.dp))
    // The switches show only while offline, and each recomposition copies the local choice into
    // hub.services so that going online uses it.
    if (!hub.online) { ServiceSwitches(services); hub.services = services.value }
    if (toggleErr.value.isNotEmpty()) ErrorNote(toggleErr.value)
    InkButton(if (hub.online) "Go offline" else "Go online", busy = toggling.value, color = if (hub.online) Ng.ink else Ng.green,
        icon = NgIcons.power, enabled = hub.online || hub.services.isNotEmpty()) {
        toggling.value = true; toggleErr.value = ""
        // The helper gets the opposite of the current online state.
        scope.launch { setDriverOnline(!hub.online, live, ctx, hub, session, toggleErr, toggling) }
    }
    hub.pingErr?.let { InfoNote("Location isn't reaching NepGo: $it", NgIcons.alert, Ng.amber, Ng.amberTint) }
    // Requests are shown only while online.
    if (!hub.online) return
    SectionHeader("Requests")
    if (hub.board.isEmpty()) Body("No open requests right now.")
    // Keying by request id keeps each card's remembered sent, busy and error state with its own
    // request as the board changes.
    hub.board.forEach { r -> androidx.compose.runtime.key(r.id) { BoardCard(hub, session, r) } }
}

@Composable
private fun BoardCard(hub: DriverHub, session: NepGoSession, r: NepGoApi.BoardRequest) {
    val scope = rememberCoroutineScope()
    val sent = remember { mutableStateOf(false) }
    val err = remember { mutableStateOf<String?>(null) }
    val busy = remember { mutableStateOf(false) }
    NgCard(Modifier.padding(bottom = 10.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Eyebrow(if (r.kind == "driver_hire") "Driver hire" else "Ride", Ng.green)
            Spacer(Modifier.weight(1f))
            Text(money(r.fare_estimate_npr), color = Ng.ink, fontSize = 16.sp, fontWeight = FontWeight.Bold)
        }
        RouteLines(r.pickup.label, r.drop.label)
        r.distance_km?.let { Body(km(it), size = 12.5.sp) }
        ErrorNote(err.value)
        Spacer(Modifier.height(6.dp))
        if (sent.value) Pill("Offer sent", Ng.green, Ng.greenTint, NgIcons.check)
        else InkButton("Offer · ${r.eta_min} min", busy = busy.value, color = Ng.green) {
            busy.value = true; err.value = null
            // The hub is refreshed only when the offer result says accepted.
            scope.launch { requestCardOffer(r, { if (it.accepted) hub.refresh() }, session, sent, err, busy) }
        }
    }
}

@Composable
private fun ActiveDriverTrip(hub: DriverHub, trip: TripView, live: State<Location?>) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val err = remember { mutableStateOf<String?>(null) }
    val busy = remember { mutableStateOf<String?>(null) }
    val completing = remember { mutableStateOf(false) }
    val confirmCancel = remember { mutableStateOf(false) }
    // The fare field resets per trip. It starts from the estimate, or else the fare, run through
    // round5 and shown as a whole number; it is empty when neither exists.
    val fare = remember(trip.id) { mutableStateOf((trip.fare_estimate_npr ?: trip.fare)?.let { round5(it).toLong().toString() }.orEmpty()) }
    val hire = trip.kind == "driver_hire"
    val toPickup = trip.status == "accepted"
    // The target is the pickup while the status is accepted or at_pickup, and the drop in every
    // other status.
    val target = if (toPickup || trip.status == "at_pickup") trip.pickup else trip.drop
    // The drop counts as the same as the pickup when it has no latitude, or when both coordinates
    // match.
    val dropSame = trip.drop.lat == null || (trip.drop.lat == trip.pickup.lat && trip.drop.lng == trip.pickup.lng)
    Column {
        ActiveDriverTripContent(hire, trip, trip.rider, live.value, target, dropSame, toPickup, ctx, err, busy, scope,
            completing, { hub.active = it }, confirmCancel)
    }
    // The completion dialog opens when the content sets completing. On success its end button
    // clears the active trip and hands the result to finished, which turns Home into the rating
    // screen.
    if (completing.value) AlertDialog(
        onDismissRequest = { completing.value = false },
        title = { SerifTitle(if (hire) "Finish this hire" else "Complete this trip", 20.sp) },
        text = {
            Column {
                Body("Confirm the fare the rider pays.")
                Spacer(Modifier.height(8.dp))
                // The final fare keeps only digits and dots, up to seven characters.
                NgField(fare.value, { fare.value = it.filter { c -> c.isDigit() || c == '.' } }, label = "Final fare (NPR)", keyboardType = KeyboardType.Number, maxLength = 7)
            }
        },
        confirmButton = {
            ActiveDriverTripEndButton(scope, completing, busy, err, { hub.active = null; hub.finished = it }, trip, fare)
        },
        dismissButton = { TextButton(onClick = { completing.value = false }) { Text("Back") } },
        containerColor = Ng.paper,
    )
    if (confirmCancel.value) ConfirmDialog(
        "Cancel this trip?", "The rider will be told and can request again.", "Cancel trip",
        onDismiss = { confirmCancel.value = false },
    ) {
        // The dialog closes and busy is set to "cancel" before the call. On success the trip is
        // cleared and the hub is refreshed.
        confirmCancel.value = false; busy.value = "cancel"; err.value = null
        scope.launch { cancelTrip(trip, { hub.active = null; hub.refresh() }, err, busy) }
    }
}

@Composable
private fun DriverFinished(hub: DriverHub, trip: TripView) {
    val scope = rememberCoroutineScope()
    // The rating starts at five stars and resets for each new trip id.
    val stars = remember(trip.id) { mutableIntStateOf(5) }
    val err = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    NgCard {
        Eyebrow("Trip complete", Ng.green)
        Spacer(Modifier.height(4.dp))
        // The final fare is preferred, and the fare is the fallback.
        SerifTitle(money(trip.final_fare_npr ?: trip.fare), 30.sp)
        Body(if (trip.pay_method == "qr") "Paid by QR." else "Collect cash from the rider.")
        Spacer(Modifier.height(12.dp))
        Text("Rate ${firstName(trip.rider?.name)}", color = Ng.ink, fontWeight = FontWeight.SemiBold)
        StarPicker(stars.intValue) { stars.intValue = it }
        if (err.value.isNotEmpty()) ErrorNote(err.value)
        Spacer(Modifier.height(10.dp))
        InkButton("Submit rating", busy = busy.value, color = Ng.green) {
            busy.value = true; err.value = ""
            // A submitted rating clears finished, so Home falls through to the review or board
            // screen.
            scope.launch { rateTripAndFinish(trip, { hub.finished = null }, stars, err, busy) }
        }
        // Skip clears finished without sending a rating.
        GhostButton("Skip", Modifier.fillMaxWidth()) { hub.finished = null }
    }
}

/** Earnings: completed driver trips, today's and all-time totals. */
@Composable
internal fun DriverEarningsTab(hub: DriverHub, session: NepGoSession) {
    // A null list means the history has not loaded yet.
    val rows = remember { mutableStateOf<List<NepGoApi.HistoryRow>?>(null) }
    val err = remember { mutableStateOf<String?>(null) }
    // History is refetched on each tick and whenever a trip starts, ends or is cleared from
    // finished.
    LaunchedEffect(hub.tick, hub.finished?.id, hub.active?.id) {
        runCatching { NepGoApi.history() }.onSuccess { rows.value = it; err.value = null }.onFailure { err.value = errText(it) }
    }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp)) {
        SerifTitle("Earnings", 24.sp)
        ErrorNote(err.value)
        val list = rows.value
        // Until the first load succeeds, loading is shown only when there is no error; otherwise
        // the error stands alone.
        if (list == null) { if (err.value == null) LoadingBlock("Loading your trips"); return@Column }
        // Earnings count only completed trips in the driver role.
        val done = list.filter { it.role == "driver" && it.status == "completed" }
        val today = todayIso()
        // Each trip's creation time is converted to a date in nptZone and compared with todayIso
        // as ISO strings. A row with no creation time never counts as today.
        val todays = done.filter { r -> r.created_at_ms?.let { Instant.ofEpochMilli(it).atZone(nptZone).toLocalDate().toString() } == today }
        Spacer(Modifier.height(10.dp))
        NgCard {
            // Missing fares add zero to the totals.
            KeyValue("Today", money(todays.sumOf { it.fare_npr ?: 0.0 }), strong = true)
            KeyValue("Trips today", "${todays.size}")
            KeyValue("All time", money(done.sumOf { it.fare_npr ?: 0.0 }))
            KeyValue("Trips", "${done.size}")
        }
        SectionHeader("Completed trips")
        if (done.isEmpty()) Body("Your completed trips will show here.")
        done.forEach { r ->
            Row(Modifier.fillMaxWidth().padding(vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    // Hires show whole hours, with any fraction dropped and 0 when hours are
                    // absent. Rides show the drop label, or the capitalised class label when there
                    // is none.
                    Text(if (r.kind == "driver_hire") "Driver hire · ${r.hours?.toInt() ?: 0} h" else r.drop_label ?: cap(r.class_label),
                        color = Ng.ink, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                    r.created_at_ms?.let { Text(dayLabel(it) + " · " + clock(it), color = Ng.muted, fontSize = 12.sp) }
                }
                Text(money(r.fare_npr), color = Ng.ink, fontSize = 14.sp, fontWeight = FontWeight.Bold)
            }
        }
    }
}

/** Vehicles: my vehicles, the active one, add and remove. */
@Composable
internal fun DriverVehiclesTab(hub: DriverHub, session: NepGoSession) {
    val scope = rememberCoroutineScope()
    val form = remember { VehicleForm() }
    val adding = remember { mutableStateOf(false) }
    val busy = remember { mutableStateOf<String?>(null) }
    val err = remember { mutableStateOf<String?>(null) }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp)) {
        SerifTitle("Vehicles", 24.sp)
        val me = hub.me
        // Without a driver record there are no vehicles to list.
        if (me == null) { Body("Apply to drive on Home to add your vehicles."); return@Column }
        Spacer(Modifier.height(10.dp))
        me.vehicles.forEach { v ->
            val primary = v.plate == me.primary_vehicle
            NgCard(Modifier.padding(bottom = 10.dp)) {
                // The flag passed here is true while any vehicle action on this tab is in flight.
                VehicleRowContent(v, primary, busy.value != null,
                    onPrimary = if (primary) null else ({
                        busy.value = "primary"; err.value = null
                        scope.launch { runSetPrimaryVehicle(v, { hub.refresh() }, err, busy) }
                    }),
                    onRemove = {
                        busy.value = "remove"; err.value = null
                        scope.launch { runRemoveVehicle(v, { hub.refresh() }, err, busy) }
                    },
                ) {}
            }
        }
        ErrorNote(err.value)
        // The add form receives adding so it can close itself, and it refreshes the hub after a
        // change.
        if (adding.value) NgCard { AddVehicleContent(form, busy, scope, err, { hub.refresh() }, adding) }
        else GhostButton("Add a vehicle", Modifier.fillMaxWidth(), icon = NgIcons.plus) { adding.value = true }
    }
}
