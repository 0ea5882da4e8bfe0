/*
 * Builds the three rider screens in Compose: a point-to-point ride, a driver hired for the rider's
 * own car for some hours, and car rental, where the rider can book nearby cars and manage their
 * own listings. Ride and Hire share one shape. A RoutePick holds the pickup, drop and search, and
 * a WhenChoice holds now or later. History reloads each time its tick changes, and a quote
 * refetches whenever its inputs change. While a trip or booking exists, TripState takes over the
 * tab. The request button checks the schedule first, then passes through session.guard when there
 * is a session, and only then launches the send call. In Rent, a single tick counter reloads both
 * the nearby rentals and the rider's own cars.
 */
package com.telriRen.gov.np.ui.screens.nepgo

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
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
import kotlinx.coroutines.launch
import org.osmdroid.util.GeoPoint

/** The rider tabs: Ride (point to point), Hire (a driver for your own car) and Rent (cars to book, and your cars for rent). */

private val RIDE_CLASSES = listOf("bike" to "Bike", "car" to "Car", "comfort" to "Comfort")

/** A labelled switch row. */
@Composable
private fun SwitchRow(title: String, sub: String, state: MutableState<Boolean>) {
    // Tapping anywhere on the row and flipping the switch both write the caller's one
    // MutableState, so the row and the switch never disagree.
    Row(Modifier.fillMaxWidth().clickable { state.value = !state.value }.padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(title, color = Ng.ink, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
            Text(sub, color = Ng.muted, fontSize = 12.sp)
        }
        Switch(checked = state.value, onCheckedChange = { state.value = it })
    }
}

/** The pickup: a place the rider chose, else where the phone is. */
private fun pickupOf(pick: RoutePick, here: Here): NepGoApi.Place? =
    pick.pickup ?: here.lat?.let { NepGoApi.Place(it, here.lng, here.label ?: "Current location") }

/** Pickup (GPS or chosen), drop by place search or a map tap, and the map showing both. */
@Composable
private fun RouteCard(pick: RoutePick, here: Here, locate: () -> Unit, withDrop: Boolean) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val p = pickupOf(pick, here)
    // Each pin is added only when both of its coordinates are present, so the list holds zero, one
    // or two pins.
    val pins = buildList {
        if (p?.lat != null && p.lng != null) add(MapPin(p.lat, p.lng, PinKind.Pickup))
        pick.drop?.let { d -> if (d.lat != null && d.lng != null) add(MapPin(d.lat, d.lng, PinKind.Drop)) }
    }
    val d = pick.drop
    // The route line needs all four coordinates; with any one missing it is null and the map shows
    // pins only.
    val route = if (p?.lat != null && p.lng != null && d?.lat != null && d.lng != null)
        GeoPoint(p.lat, p.lng) to GeoPoint(d.lat, d.lng) else null
    // A map tap runs pick.tapTo in this composable's scope, so the work outlives the click but is
    // cancelled when RouteCard leaves composition.
    NepGoMap(Modifier.fillMaxWidth().height(190.dp), pins, route, tag = pins.size) { la, lo ->
        scope.launch { pick.tapTo(ctx, la, lo) }
    }
    Spacer(Modifier.height(10.dp))
    // Without a pickup label, the line reads "Finding you…" while here.busy is set and "Set your
    // pickup" otherwise. The drop line is passed as null when withDrop is false.
    RouteLines(p?.label ?: if (here.busy) "Finding you…" else "Set your pickup", if (withDrop) d?.label ?: "Where to?" else null)
    ErrorNote(here.error)
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Clearing pick.pickup and pickupManual before locate() makes pickupOf fall back to the
        // phone's position, even after a place was chosen by hand.
        GhostButton("Use my location", small = true, busy = here.busy, icon = NgIcons.target) {
            pick.pickup = null; pick.pickupManual = false; locate()
        }
        // The button flips pick.target between "pickup" and "drop"; any value other than "pickup"
        // becomes "pickup". Its label shows which mode is on now.
        GhostButton(if (pick.target == "pickup") "Tap the map for pickup" else "Set pickup on map", small = true) {
            pick.target = if (pick.target == "pickup") "drop" else "pickup"
        }
    }
    // Hire passes withDrop = false and stops here, so it never shows drop search or results.
    if (!withDrop) return
    Spacer(Modifier.height(8.dp))
    NgField(pick.query, { pick.query = it }, label = "Drop-off", placeholder = "Search a place")
    Row(verticalAlignment = Alignment.CenterVertically) {
        // Search is disabled for a blank query. The query is trimmed and searched near
        // here.location().
        GhostButton("Search", small = true, busy = pick.searching, enabled = pick.query.isNotBlank(), icon = NgIcons.search) {
            pick.searching = true; pick.searchErr = null
            // searching is cleared after the try/catch, so it resets on success and on failure
            // alike. An empty result is reported as a hint, not an error.
            scope.launch {
                try {
                    pick.results = NgGeo.search(ctx, pick.query.trim(), here.location())
                    if (pick.results.isEmpty()) pick.searchErr = "No places found. Try another name, or tap the map."
                } catch (e: Throwable) { pick.searchErr = errText(e) }
                pick.searching = false
            }
        }
    }
    ErrorNote(pick.searchErr)
    // Each hit becomes a Place from its title and coordinates and is handed to pick.choose.
    pick.results.forEach { h ->
        Column(Modifier.fillMaxWidth().clickable { pick.choose(NepGoApi.Place(h.lat, h.lng, h.title)) }.padding(vertical = 8.dp)) {
            Text(h.title, color = Ng.ink, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
            if (h.subtitle.isNotBlank()) Text(h.subtitle, color = Ng.muted, fontSize = 12.sp)
        }
    }
}

/** The live trip, the ended card or the booking just made; false when there is none to show. */
@Composable
private fun TripState(trips: RiderTrips, booked: MutableState<NepGoApi.TripView?>, choice: WhenChoice, onBooked: () -> Unit): Boolean {
    // A live trip wins over an ended one, and an ended one wins over a fresh booking. Returning
    // true tells the caller to draw nothing else.
    val t = trips.trip
    val ended = trips.ended
    val b = booked.value
    when {
        t != null -> RiderLivePanel(trips, t)
        // Dismissing the ended card clears trips.ended, so the next composition falls through to a
        // booking or the form.
        ended != null -> EndedCard(ended) { trips.ended = null }
        // onDone clears the booking and resets the time choice. onCancelled also calls onBooked,
        // which both tabs use to bump the history tick.
        b != null -> ScheduledPanel(b, choice.at, onDone = { booked.value = null; choice.reset() }, onCancelled = { booked.value = null; onBooked() })
        else -> return false
    }
    return true
}

/** Ride: pickup and drop, class, payment, now or scheduled, then the request and its live panel. */
@Composable
internal fun RideTab(here: Here, trips: RiderTrips, locate: () -> Unit, goHire: (String) -> Unit) {
    val session = LocalNepGo.current
    val scope = rememberCoroutineScope()
    val pick = remember { RoutePick() }
    val choice = remember { WhenChoice() }
    val cls = remember { mutableStateOf("car") }
    val note = remember { mutableStateOf("") }
    val pay = remember { mutableStateOf("cash") }
    val chooseDriver = remember { mutableStateOf(false) }
    // Holds the trip just booked for later; while it is set, TripState shows the scheduled panel
    // instead of the form.
    val booked = remember { mutableStateOf<NepGoApi.TripView?>(null) }
    // Each increment reruns the history effect below. Booking, cancelling and UpcomingSection all
    // bump it.
    val historyTick = remember { mutableIntStateOf(0) }
    val history = remember { mutableStateOf<List<NepGoApi.HistoryRow>?>(null) }
    val reqErr = remember { mutableStateOf<String?>(null) }
    val requesting = remember { mutableStateOf(false) }
    val quote = remember { mutableStateOf<NepGoApi.Quote?>(null) }
    // History loads once on entry and again on each tick. A failure keeps the previous list; a
    // success also goes to trips.noteHistory.
    LaunchedEffect(historyTick.intValue) {
        runCatching { NepGoApi.history() }.onSuccess { history.value = it; trips.noteHistory(it) }
    }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp)) {
        // When TripState shows a panel, return@Column skips the whole booking form.
        if (TripState(trips, booked, choice) { historyTick.intValue++ }) return@Column
        SerifTitle("Where to?", 24.sp)
        Spacer(Modifier.height(12.dp))
        RouteCard(pick, here, locate, withDrop = true)
        Spacer(Modifier.height(14.dp))
        // The icon map is keyed by the same class keys as RIDE_CLASSES, so each segment gets its
        // class icon.
        Segmented(RIDE_CLASSES, cls.value, { cls.value = it }, RIDE_CLASSES.associate { it.first to NgIcons.forRideClass(it.first) })
        Spacer(Modifier.height(10.dp))
        Segmented(listOf("cash" to "Cash", "qr" to "QR pay"), pay.value, { pay.value = it }, mapOf("cash" to NgIcons.cash, "qr" to NgIcons.qr))
        Spacer(Modifier.height(6.dp))
        SwitchRow("Let me choose the driver", "See offers and pick one yourself.", chooseDriver)
        NgField(note.value, { note.value = it }, label = "Note for the driver", maxLength = 200)
        Spacer(Modifier.height(10.dp))
        WhenPicker(choice, "Now", "Book 20 minutes to 7 days ahead")
        ErrorNote(reqErr.value)
        Spacer(Modifier.height(10.dp))
        val p = pickupOf(pick, here)
        // The quote refetches when the pickup coordinates, the drop or the class change; Compose
        // cancels the older run. A CancellationException is ignored so a superseded call can't
        // wipe the quote, while any other failure clears it. A missing pickup or drop returns
        // early and leaves the last quote in place.
        LaunchedEffect(p?.lat, p?.lng, pick.drop, cls.value) {
            val la = p?.lat ?: return@LaunchedEffect; val lo = p.lng ?: return@LaunchedEffect; val d = pick.drop ?: return@LaunchedEffect
            runCatching { NepGoApi.quote(NepGoApi.TripRequest(la, lo, p.label, d.lat, d.lng, d.label, "ride", cls.value)) }.onSuccess { quote.value = it }.onFailure { if (it !is kotlinx.coroutines.CancellationException) quote.value = null }
        }
        // A fare shows only if the quote has an option for the chosen class. A scheduled ride uses
        // scheduledRideFare at choice.at; otherwise the option's own fare is shown.
        quote.value?.let { q -> q.options.firstOrNull { it.cls == cls.value }?.let { o ->
            KeyValue("Estimated fare", money(if (choice.later) scheduledRideFare(o, q, choice.at) else o.fare_npr), strong = true)
        } }
        // Enabled only with a pickup latitude and a drop, which the non-null assertions inside the
        // click rely on.
        InkButton(if (choice.later) "Schedule ride" else "Request ride", enabled = p?.lat != null && pick.drop != null,
            busy = requesting.value, color = Ng.green, icon = NgIcons.forRideClass(cls.value)) {
            val at = choice.scheduledFor
            // A chosen time goes through scheduleProblem; "later" with no time gives a prompt;
            // "now" has no problem. Any problem stops the request and is shown above.
            val problem = if (at != null) scheduleProblem(at) else if (choice.later) "Pick a time for the ride." else null
            if (problem != null) { reqErr.value = problem; return@InkButton }
            // Sets busy and clears the old error before launching. The trailing Unit makes go a ()
            // -> Unit, so it can serve as guard's proceed.
            val go = {
                requesting.value = true; reqErr.value = null
                scope.launch {
                    // The states are passed as holders, not values, so sendRideRequest reaches the
                    // live state of this tab.
                    sendRideRequest(p!!.lat!!, p.lng!!, p, pick.drop!!, at, trips, session, cls, note, pay, chooseDriver,
                        booked, historyTick, reqErr, requesting)
                }
                Unit
            }
            // With a session, the request passes through session.guard with GateAction.Ride;
            // without one, it runs at once.
            if (session != null) session.guard(GateAction.Ride, proceed = go) else go()
        }
        // Lists only "ride" entries from the shared history; its callback bumps the tick to
        // reload.
        UpcomingSection(history.value, "ride") { historyTick.intValue++ }
        Spacer(Modifier.height(12.dp))
        // Asks the host to switch to the "hire" tab.
        GhostButton("Hire a driver for your own car", Modifier.fillMaxWidth(), icon = NgIcons.wheel) { goHire("hire") }
    }
}

/** Hire: a driver comes to your car for some hours; manual or automatic; now or scheduled. */
@Composable
internal fun HireTab(here: Here, trips: RiderTrips, locate: () -> Unit, goRide: (String) -> Unit) {
    val session = LocalNepGo.current
    val scope = rememberCoroutineScope()
    val pick = remember { RoutePick() }
    val choice = remember { WhenChoice() }
    val trans = remember { mutableStateOf("manual") }
    // Starts at 2 hours, which is one of the segment keys below, so a segment shows as selected
    // from the start.
    val hours = remember { mutableIntStateOf(2) }
    val note = remember { mutableStateOf("") }
    val pay = remember { mutableStateOf("cash") }
    val chooseDriver = remember { mutableStateOf(false) }
    val booked = remember { mutableStateOf<NepGoApi.TripView?>(null) }
    val historyTick = remember { mutableIntStateOf(0) }
    val history = remember { mutableStateOf<List<NepGoApi.HistoryRow>?>(null) }
    val reqErr = remember { mutableStateOf<String?>(null) }
    val requesting = remember { mutableStateOf(false) }
    val quote = remember { mutableStateOf<NepGoApi.Quote?>(null) }
    LaunchedEffect(historyTick.intValue) {
        runCatching { NepGoApi.history() }.onSuccess { history.value = it; trips.noteHistory(it) }
    }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp)) {
        if (TripState(trips, booked, choice) { historyTick.intValue++ }) return@Column
        SerifTitle("Hire a driver", 24.sp)
        Body("A verified driver comes to you and drives your car.")
        Spacer(Modifier.height(12.dp))
        RouteCard(pick, here, locate, withDrop = false)
        Spacer(Modifier.height(14.dp))
        Eyebrow("Hours")
        Spacer(Modifier.height(6.dp))
        // Segmented works on string keys, so hours are shown as "2"…"12" and read back with toInt.
        // Only the four listed values can be chosen.
        Segmented(listOf(2, 4, 8, 12).map { "$it" to "$it h" }, "${hours.intValue}", { hours.intValue = it.toInt() })
        Spacer(Modifier.height(10.dp))
        Eyebrow("Your car's gearbox")
        Spacer(Modifier.height(6.dp))
        Segmented(listOf("manual" to "Manual", "automatic" to "Automatic"), trans.value, { trans.value = it })
        Spacer(Modifier.height(10.dp))
        Segmented(listOf("cash" to "Cash", "qr" to "QR pay"), pay.value, { pay.value = it }, mapOf("cash" to NgIcons.cash, "qr" to NgIcons.qr))
        SwitchRow("Let me choose the driver", "See offers and pick one yourself.", chooseDriver)
        NgField(note.value, { note.value = it }, label = "Note for the driver", maxLength = 200)
        Spacer(Modifier.height(10.dp))
        WhenPicker(choice, "Now", "Book 20 minutes to 7 days ahead")
        ErrorNote(reqErr.value)
        Spacer(Modifier.height(10.dp))
        val p = pickupOf(pick, here)
        // A hire has no drop, so the request carries null drop fields, "driver_hire" as the kind,
        // the gearbox in the class slot and the hours as a Double. Cancellation handling matches
        // the Ride quote.
        LaunchedEffect(p?.lat, p?.lng, hours.intValue, trans.value) {
            val la = p?.lat ?: return@LaunchedEffect; val lo = p.lng ?: return@LaunchedEffect
            runCatching { NepGoApi.quote(NepGoApi.TripRequest(la, lo, p.label, null, null, null, "driver_hire", trans.value, hours.intValue.toDouble())) }
                .onSuccess { quote.value = it }.onFailure { if (it !is kotlinx.coroutines.CancellationException) quote.value = null }
        }
        // For a scheduled hire, the card shows scheduledHireFare for the hours and time; otherwise
        // it shows the quote's own fare.
        quote.value?.let { q ->
            NgCard(bg = Ng.ink) { HireOptionsCard(if (choice.later) scheduledHireFare(q, hours.intValue, choice.at) else q.fare_npr, q, choice.later, choice.at, hours.intValue) }
            Spacer(Modifier.height(10.dp))
        }
        // Only a pickup latitude is required, since a hire has no drop.
        InkButton(if (choice.later) "Schedule driver" else "Hire driver", enabled = p?.lat != null,
            busy = requesting.value, color = Ng.green, icon = NgIcons.wheel) {
            val at = choice.scheduledFor
            val problem = if (at != null) scheduleProblem(at) else if (choice.later) "Pick a time for the hire." else null
            if (problem != null) { reqErr.value = problem; return@InkButton }
            val go = {
                requesting.value = true; reqErr.value = null
                scope.launch {
                    // Unlike the ride call, sendTripRequest also receives the RoutePick, along
                    // with the gearbox and hours states.
                    sendTripRequest(pick, p!!.lat!!, p.lng!!, p, at, trips, session, trans, hours, note, pay, chooseDriver,
                        booked, historyTick, reqErr, requesting)
                }
                Unit
            }
            // Hiring is gated as GateAction.Hire, in the same way a ride is.
            if (session != null) session.guard(GateAction.Hire, proceed = go) else go()
        }
        UpcomingSection(history.value, "driver_hire") { historyTick.intValue++ }
        Spacer(Modifier.height(12.dp))
        // Asks the host to switch to the "ride" tab.
        GhostButton("Book a ride instead", Modifier.fillMaxWidth(), icon = NgIcons.car) { goRide("ride") }
    }
}

/** Rent: other owners' cars to book (a driver, delivery, the days), your cars listed for rent (pause, edit, remove, verify), and the form to list one more or edit one. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun RentTab(here: Here, locate: () -> Unit) {
    val session = LocalNepGo.current
    val scope = rememberCoroutineScope()
    val ctx = LocalContext.current
    // While true, the listing form shows in place of the "List a car" button.
    val adding = remember { mutableStateOf(false) }
    // The car being edited; null means the form creates a new listing.
    val editing = remember { mutableStateOf<NepGoApi.Car?>(null) }
    val title = remember { mutableStateOf("") }
    val cls = remember { mutableStateOf("car") }
    val fuel = remember { mutableStateOf("") }
    // The form keeps text exactly as typed and parses it only on save. Seats start at "4".
    val seats = remember { mutableStateOf("4") }
    val price = remember { mutableStateOf("") }
    val driverPrice = remember { mutableStateOf("") }
    val delivers = remember { mutableStateOf(false) }
    val offerDriver = remember { mutableStateOf(false) }
    val radius = remember { mutableStateOf("") }
    val perKm = remember { mutableStateOf("") }
    val photos = remember { mutableStateOf<List<PhotoSlot>>(emptyList()) }
    val busy = remember { mutableStateOf(false) }
    val err = remember { mutableStateOf<String?>(null) }
    // Passed to each fleet card along with the shared scope and error.
    val toggling = remember { mutableStateOf<String?>(null) }
    // Each increment refreshes both the session's cars and the nearby rentals.
    val tick = remember { mutableIntStateOf(0) }
    // The document target whose KYC sheet is open; null means no sheet.
    val sheet = remember { mutableStateOf<DocTarget?>(null) }
    val confirmRemove = remember { mutableStateOf<NepGoApi.Car?>(null) }
    val rentals = remember { mutableStateOf<List<NepGoApi.Car>?>(null) }
    // The nearby car whose detail card is open; null shows the list.
    val shown = remember { mutableStateOf<NepGoApi.Car?>(null) }
    val withDriver = remember { mutableStateOf(false) }
    val deliver = remember { mutableStateOf(false) }
    val days = remember { mutableIntStateOf(1) }
    val booking = remember { mutableStateOf(false) }
    // The title of the last car booked, shown as a note above the list.
    val booked = remember { mutableStateOf<String?>(null) }
    val rentErr = remember { mutableStateOf<String?>(null) }
    // A cancelled pick gives null and is ignored. Otherwise a slot keyed by the URI string is
    // added at once, named by position, so a third photo is "Photo 3", and its upload starts.
    val pickPhoto = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) {
            val key = uri.toString()
            photos.value = photos.value + PhotoSlot(key, "Photo ${photos.value.size + 1}")
            scope.launch { uploadPhotoSlot(ctx, uri, photos, key) }
        }
    }
    // Clears the form back to its defaults and closes it.
    val close = {
        adding.value = false; editing.value = null
        title.value = ""; price.value = ""; driverPrice.value = ""; fuel.value = ""; photos.value = emptyList(); radius.value = ""; perKm.value = ""
        cls.value = "car"; seats.value = "4"; delivers.value = false; offerDriver.value = false
    }
    // Asks the session to reload the rider's cars when the session or the tick changes.
    LaunchedEffect(session, tick.intValue) { session?.refreshCars() }
    // Reloads cars near the current position when it moves or the tick changes. A failure keeps
    // the last list.
    LaunchedEffect(here.lat, here.lng, tick.intValue) { runCatching { NepGoApi.rentals(here.lat, here.lng) }.onSuccess { rentals.value = it } }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp)) {
        SerifTitle("Cars for rent", 24.sp)
        val car = shown.value
        if (car != null) NgCard(Modifier.padding(vertical = 10.dp)) {
            SerifTitle(car.title, 18.sp)
            Body("${money(car.price_per_day)}/day")
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) { RentScreenCarCardFlowRowLambda(car) }
            RentScreenCarDetailLambda10(car, here, withDriver, deliver)
            Segmented(listOf(1, 2, 3, 7).map { "$it" to "$it d" }, "${days.intValue}", { days.intValue = it.toInt() })
            // Price per day, plus the driver rate only when one is offered and chosen, times the
            // days. For example, NPR 3,000 plus 1,500 over 3 days is NPR 13,500. Delivery is not
            // counted.
            KeyValue("Total", money((car.price_per_day + (car.driver_per_day?.takeIf { withDriver.value } ?: 0.0)) * days.intValue), strong = true)
            ErrorNote(rentErr.value)
            InkButton("Book", busy = booking.value, color = Ng.green, icon = NgIcons.key) {
                val go = {
                    booking.value = true; rentErr.value = null
                    scope.launch {
                        try {
                            // Sends the position and the delivery choice. A success records the
                            // title and closes the detail; a failure shows the error. booking is
                            // cleared either way.
                            NepGoApi.bookCar(NepGoApi.RentalReq(car.id, withDriver.value, deliver.value, here.lat, here.lng, days.intValue))
                            booked.value = car.title; shown.value = null
                        } catch (e: Throwable) { rentErr.value = errText(e) }
                        booking.value = false
                    }
                    Unit
                }
                // The gate differs by mode: RentWithDriver or RentSelfDrive.
                if (session != null) session.guard(if (withDriver.value) GateAction.RentWithDriver else GateAction.RentSelfDrive, proceed = go) else go()
            }
            GhostButton("Back", Modifier.fillMaxWidth()) { shown.value = null }
        } else {
            // The note stays until another booking replaces it.
            booked.value?.let { InfoNote("Booked: $it") }
            // A null list, not loaded yet or never loaded, shows nothing; only an empty list shows
            // this text.
            if (rentals.value?.isEmpty() == true) Body("No cars for rent near you right now.")
            rentals.value?.forEach { c ->
                NgCard(Modifier.padding(top = 10.dp), onClick = { shown.value = c; withDriver.value = false; deliver.value = false; days.intValue = 1; rentErr.value = null }) {
                    Text(c.title, color = Ng.ink, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                    Body("${money(c.price_per_day)}/day")
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) { RentScreenCarCardFlowRowLambda(c) }
                }
            }
        }
        Spacer(Modifier.height(18.dp))
        SerifTitle("Rent out your car", 24.sp)
        Body("List your car by the day, with or without a driver.")
        SectionHeader("Your cars")
        val cars = session?.cars
        // With cars still null, a session error shows with a retry that bumps the tick; otherwise,
        // or with no session, a loader shows.
        if (cars == null) session?.carsErr?.let { ErrorNote(it) { tick.intValue++ } } ?: LoadingBlock("Loading your cars")
        else if (cars.isEmpty()) Body("You haven't listed a car yet.")
        cars?.forEach { c ->
            NgCard(Modifier.padding(bottom = 10.dp)) {
                // Editing copies the car into the text fields; prices lose their fractions through
                // toLong, so 2499.9 becomes "2499". offerDriver follows whether a driver rate
                // exists. Existing photos become slots already uploaded under their ids.
                MyFleetCardContent(c, session, sheet, toggling, scope, err, tick, onEdit = { car ->
                    editing.value = car; title.value = car.title; cls.value = car.cls.ifBlank { "car" }; fuel.value = car.fuel.orEmpty()
                    seats.value = car.seats?.toString().orEmpty(); price.value = car.price_per_day.toLong().toString()
                    driverPrice.value = car.driver_per_day?.toLong()?.toString().orEmpty(); delivers.value = car.delivers
                    offerDriver.value = car.driver_per_day != null; radius.value = car.delivery_radius_km?.toLong()?.toString().orEmpty()
                    perKm.value = car.delivery_per_km?.toLong()?.toString().orEmpty()
                    photos.value = car.photos.map { PhotoSlot(it, uploadedImageId = it) }
                    adding.value = true
                }, confirmRemove)
            }
        }
        // With the form open, the error shows inside the form instead, so it never appears twice.
        if (!adding.value) ErrorNote(err.value)
        Spacer(Modifier.height(10.dp))
        if (!adding.value) {
            // Listing a car is gated as GateAction.ListCar. return@Column ends the screen here
            // while the form is closed.
            InkButton("List a car", icon = NgIcons.plus) {
                if (session != null) session.guard(GateAction.ListCar) { adding.value = true } else adding.value = true
            }
            return@Column
        }
        NgCard {
            SerifTitle(if (editing.value != null) "Edit listing" else "List a car", 18.sp)
            Spacer(Modifier.height(10.dp))
            NgField(title.value, { title.value = it }, label = "Car (make, model, year)", capitalizeWords = true, maxLength = 60)
            Spacer(Modifier.height(8.dp))
            // The chip holders are remembered once and keep the same state objects across
            // recompositions.
            val chips = remember { ListCarFormClassChips(cls, fuel) }
            FlowRow { with(chips) { Content() } }
            FlowRow { listOf("petrol" to "Petrol", "diesel" to "Diesel", "electric" to "Electric").forEach { (k, l) -> ChoiceChip(l, fuel.value == k) { fuel.value = k } } }
            Spacer(Modifier.height(8.dp))
            // Non-digits are dropped as typed, so toIntOrNull fails only on an empty field.
            NgField(seats.value, { seats.value = it.filter(Char::isDigit) }, label = "Seats", keyboardType = KeyboardType.Number, maxLength = 2)
            NgField(price.value, { price.value = it.filter(Char::isDigit) }, label = "Price per day (NPR)", keyboardType = KeyboardType.Number, maxLength = 6)
            val extras = remember { ListCarFormCardContent(offerDriver, driverPrice, delivers, radius, perKm) }
            with(extras) { Content() }
            // Each slot shows its upload error, "Uploaded" once it has an image id, or
            // "Uploading…" meanwhile.
            photos.value.forEach { p ->
                KeyValue(p.label, p.uploadErr ?: if (p.uploadedImageId != null) "Uploaded" else "Uploading…")
            }
            GhostButton("Add a photo", Modifier.fillMaxWidth(), icon = NgIcons.photo) { pickPhoto.launch("image/*") }
            ErrorNote(err.value)
            Spacer(Modifier.height(8.dp))
            // Save needs a title, a price above zero, and no photo still uploading, meaning no
            // slot with neither an id nor an error. Failed photos do not block saving; they are
            // dropped from the request.
            InkButton("Save listing", enabled = title.value.isNotBlank() && (price.value.toDoubleOrNull() ?: 0.0) > 0 &&
                photos.value.none { it.uploadedImageId == null && it.uploadErr == null }, busy = busy.value, color = Ng.green) {
                busy.value = true; err.value = null
                val req = NepGoApi.CarReq(
                    title = title.value.trim(), cls = cls.value, seats = seats.value.toIntOrNull(), fuel = fuel.value.ifBlank { null },
                    price_per_day = price.value.toDouble(), driver_per_day = driverPrice.value.toDoubleOrNull()?.takeIf { offerDriver.value },
                    delivers = delivers.value, delivery_radius_km = radius.value.toDoubleOrNull()?.takeIf { delivers.value },
                    delivery_per_km = perKm.value.toDoubleOrNull()?.takeIf { delivers.value }, area_label = here.label, lat = here.lat, lng = here.lng,
                    photos = photos.value.mapNotNull { it.uploadedImageId },
                )
                // On success, saveCarForm's callback closes the form and bumps the tick so both
                // lists reload.
                scope.launch { saveCarForm(editing.value, req, { close(); tick.intValue++ }, err, busy) }
            }
            Spacer(Modifier.height(8.dp))
            GhostButton("Cancel", Modifier.fillMaxWidth()) { close() }
        }
    }
    // The dialog is cleared before the delete runs, so it closes at once. A successful delete
    // bumps the tick; a failure lands in err.
    confirmRemove.value?.let { car ->
        ConfirmDialog("Remove this car?", "${car.title} will no longer be listed for rent.", "Remove",
            onDismiss = { confirmRemove.value = null }) {
            confirmRemove.value = null
            scope.launch { try { NepGoApi.deleteCar(car.id); tick.intValue++ } catch (e: Throwable) { err.value = errText(e) } }
        }
    }
    val target = sheet.value
    // The sheet needs a session. Closing it clears the target and bumps the tick to reload the
    // cars.
    if (target != null && session != null) KycDocSheet(target, session) { sheet.value = null; tick.intValue++ }
}
