/*
 * Composes the rider side of the NepGo screen. On entry it asks for location, refreshes trips and
 * picks the tab for any current trip. After that it keeps trips fresh with a 3-second poll, or
 * with a timer armed around the nearest scheduled reservation. The header, optional error note,
 * tab bar and animated tab content all read and write session.riderTab as the selected tab. Both
 * switch-to-driver paths are gated on a live trip, which raises the blocking dialog instead.
 */
package com.telriRen.gov.np.ui.screens.nepgo

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.togetherWith
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.telriRen.gov.np.Router
import com.telriRen.gov.np.Screen
import com.telriRen.gov.np.ui.components.StatusBar
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.collections.emptySet
import kotlin.collections.setOf
import kotlin.ranges.coerceIn

@Composable
internal fun RiderShell(
    router: Router, session: NepGoSession, here: Here, trips: RiderTrips,
    switching: Boolean, error: String?, onSwitch: () -> Unit,
) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val locGate = rememberLocationGate()
    // Set by either switch path while the current trip is live, and cleared only when the dialog
    // at the end is dismissed.
    var blocked by remember { mutableStateOf(false) }

    // Ask for location up front, on entry.
    val locate = { locGate { granted ->
        if (granted) scope.launch { LocateHere(here, ctx)() }
        else here.error = "Location permission is off. Allow it in Settings to set your pickup automatically."
    } }
    // Keyed on Unit, so this runs once per entry into composition. The trip is read after refresh:
    // a driver_hire trip selects the hire tab and any other trip selects the ride tab, while no
    // trip leaves the tab unchanged.
    LaunchedEffect(Unit) {
        locate()
        trips.refresh()
        trips.trip?.let { session.riderTab = if (it.kind == "driver_hire") "hire" else "ride" }
    }

    // One poller for the whole rider shell. While polling is on it refreshes
    // every 3s; otherwise a reservation arms only near its scheduled moment.
    LaunchedEffect(trips.polling) {
        // Relaunched whenever polling changes; once it turns false this loop ends and the
        // reservation timer below takes over.
        while (trips.polling) { delay(3_000); trips.refresh() }
    }
    LaunchedEffect(trips.polling, trips.upcoming) {
        if (trips.polling) return@LaunchedEffect
        // Uses the earliest scheduled_for_ms among upcoming trips; if none has one, no timer is
        // armed.
        val due = trips.upcoming.mapNotNull { it.scheduled_for_ms }.minOrNull() ?: return@LaunchedEffect
        val armAt = due - 15 * 60_000L // 15 min before
        while (System.currentTimeMillis() < due + 10 * 60_000L) {
            // Waits are clamped to 15–60 s. Example: with a 12:00 reservation, armAt is 11:45, so
            // at 11:00 the wait is capped at one minute and no refresh happens. Past 11:45 the
            // negative gap clamps to 15 s, refreshing every 15 s until 12:10.
            delay((armAt - System.currentTimeMillis()).coerceIn(15_000, 60_000))
            if (System.currentTimeMillis() >= armAt) trips.refresh()
        }
    }

    val pendingApprovas = rememberPendingApprovals()

    BackHandler { router.go(Screen.Home) } // back = portal home

    val me = session.me
    // A null profile gives no warning; otherwise an unready rider or any rejected or expired
    // document badges the account tab.
    val credsWarning = me != null && (
        !me.rider.ready ||
            me.docs.any { docState(it) == KycState.Rejected || docState(it) == KycState.Expired }
        )

    Column(
        Modifier.fillMaxSize().background(Ng.paper),
        horizontalAlignment = Alignment.Start,
    ) {
        StatusBar()
        val trip = trips.trip
        val onLiveRide = trip != null && trip.isLive
        RiderHeader(
            live = onLiveRide,
            pendingApprovals = pendingApprovas,
            switching = switching,
            onBack = { router.go(Screen.Home) },
            onApprove = { openDriverAdmin(ctx) },
            onSwitch = { if (trips.trip?.isLive == true) blocked = true else onSwitch() },
        )
        if (error != null) Box(Modifier.padding(horizontal = 16.dp), contentAlignment = Alignment.TopStart) { ErrorNote(error) }
        TabBar(
            tabs = RIDER_TABS,
            selected = session.riderTab,
            badges = if (credsWarning) setOf("account") else emptySet(),
            onSelect = { session.riderTab = it },
        )
        HorizontalDivider(color = Ng.line)
        // Tab positions set the slide direction: moving to a tab later in RIDER_TABS enters from
        // the right by a fifth of the width, moving earlier enters from the left.
        val order = RIDER_TABS.map { it.key }
        AnimatedContent(
            targetState = session.riderTab,
            modifier = Modifier.fillMaxSize(),
            transitionSpec = {
                val dir = if (order.indexOf(targetState) > order.indexOf(initialState)) 1 else -1
                (slideInHorizontally(tween(260)) { dir * it / 5 } + fadeIn(tween(220))) togetherWith
                    (slideOutHorizontally(tween(260)) { -dir * it / 5 } + fadeOut(tween(160)))
            },
            label = "nepgo-rider-tab",
        ) { tab ->
            when (tab) {
                "ride" -> RideTab(here, trips, locate, goHire = { session.riderTab = it })
                "hire" -> HireTab(here, trips, locate, goRide = { session.riderTab = it })
                "rent" -> RentTab(here, locate)
                else -> RiderAccountTab(session) { if (trips.trip?.isLive == true) blocked = true else onSwitch() }
            }
        }
    }
    // Dismissing the dialog resets blocked, so the next switch attempt checks the trip again.
    if (blocked) InfoDialog(
        "Finish your trip first",
        "You have a trip in progress. Switch to Driver once it's complete or cancelled.",
    ) { blocked = false }

}
