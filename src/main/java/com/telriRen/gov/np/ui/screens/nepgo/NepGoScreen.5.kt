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
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telriRen.gov.np.Router
import com.telriRen.gov.np.Screen
import com.telriRen.gov.np.ui.components.StatusBar
import kotlinx.coroutines.launch



/**
 * Driver shell: hosts the driver's own bottom nav and the
 * Home/Earnings/Vehicles/Docs panes, with the Switch-view toggle.
 * The Docs tab opens the KycCenter directly.
 */
@Composable
internal fun DriverShell(
    router: Router, session: NepGoSession, here: Here,
    switching: Boolean, error: String?, onSwitch: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val gate = rememberLocationGate()
    // A plain remember keeps the hub across recompositions but not across a configuration change.
    val hub = remember { DriverHub() }
    // Stream GPS at the shell level (not just inside a tab) so it keeps running
    // across tabs while an approved driver is online or on a trip.
    val live = rememberLiveLocation(active = hub.approved && (hub.online || hub.active != null))
    DriverHubEffects(hub, live)
    // Light status-bar icons over the dark header.
    LightStatusBarIcons()
    var confirmOffline by remember { mutableStateOf(false) }
    var blocked by remember { mutableStateOf(false) }

    // Driver needs location; gate it up front.
    LaunchedEffect(Unit) {
        // runDriverHere starts only when permission is granted. It runs in the composable's scope,
        // so it is cancelled when the shell leaves composition.
        gate { granted -> if (granted) scope.launch { runDriverHere(here, context) } }
    }
    // Re-pull the driver hub whenever the KYC state changes.
    LaunchedEffect(session.kycVersion) {
        // A version of 0 never triggers a refresh, so only later KYC changes re-pull the hub.
        if (session.kycVersion > 0) hub.refresh()
    }
    // Jump to Home whenever a trip becomes active.
    val activeId = hub.active?.id
    // Keyed on the trip id so each new trip triggers the jump again. When the trip ends the key
    // changes too, but the null check leaves the tab alone.
    LaunchedEffect(activeId) { if (hub.active != null) session.driverTab = "home" }
    // Pending-approval count → Admin button badge.
    val pendingApprovals = rememberPendingApprovals()
    // Back returns to Home.
    BackHandler { router.go(Screen.Home) }

    // Any missing driver doc that isn't pending review → the Docs nav chip's alert dot.
    val missing = session.me?.driver?.missing
    // A null list, an empty list, or one where every doc is "pending" leaves the alert dot off.
    val docsPending = missing != null && missing.any { it.state != "pending" }

    // An in-progress trip blocks the switch, a still-online driver is asked to
    // confirm going offline, otherwise switch straight away.
    val requestSwitch: () -> Unit = {
        when {
            // The trip check comes before the online check, so a driver who is both online and on
            // a trip is blocked rather than offered the go-offline dialog.
            hub.active != null -> blocked = true
            hub.online -> confirmOffline = true
            else -> onSwitch()
        }
    }

    Column(Modifier.fillMaxSize().background(Ng.paper)) {
        // Dark header panel: status bar, driver header and tab bar.
        Column(Modifier.fillMaxWidth().background(Ng.ink)) {
            StatusBar()
            // Sub-line tracks the driver's workflow state.
            val subtitle = when {
                // Branch order matters: an active trip outranks online, and "Earn by driving"
                // shows only after the hub has loaded with no driver profile.
                hub.active != null -> "On a trip"
                hub.online -> hub.me?.primary_vehicle?.let { "Online · $it" } ?: "Online"
                hub.me == null && hub.loaded -> "Earn by driving"
                hub.me?.status == "manual_review" -> "Application under review"
                else -> "Offline"
            }
            // The header shows online while on a trip even if hub.online is false, matching the
            // live-location condition above.
            DriverHeader(
                subtitle, online = hub.online || hub.active != null, pendingApprovals = pendingApprovals, switching = switching,
                onHome = { router.go(Screen.Home) }, onAdmin = { openDriverAdmin(context) },
                onSwitch = requestSwitch,
            )
            // Driver bottom nav.
            TabBar(
                DRIVER_TABS, session.driverTab, true,
                if (docsPending) setOf("docs") else emptySet(),
            ) { session.driverTab = it }
        }
        // The error sits between the header and the tab content, so it stays visible on every tab.
        if (error != null) Box(Modifier.padding(horizontal = 16.dp)) { ErrorNote(error) }
        // Direction-aware mode switch: the lateral offset's sign flips with the
        // tab order so moving Home → Earnings slides content left (new content
        // enters from the right), and reversing slides it right again.
        val order = DRIVER_TABS.map { it.key }
        // Slide direction comes from tab order: a higher target index gives dir = 1, anything else
        // (including a key missing from order, which indexOf reports as -1) gives -1. Example: on
        // a 1080 px wide pane, Home (0) → Docs (3) brings new content in from x = 216 and moves
        // the old content out to x = -216.
        AnimatedContent(
            session.driverTab,
            modifier = Modifier.fillMaxSize(),
            transitionSpec = {
                val dir = if (order.indexOf(targetState) > order.indexOf(initialState)) 1 else -1
                (slideInHorizontally(tween(260)) { it * dir / 5 } + fadeIn(tween(220))) togetherWith
                    (slideOutHorizontally(tween(260)) { -it * dir / 5 } + fadeOut(tween(160)))
            },
            label = "nepgo-driver-tab",
        ) { k ->
            when (k) {
                "home" -> DriverHomeTab(hub, session, here, live)
                "earnings" -> DriverEarningsTab(hub, session)
                "vehicles" -> DriverVehiclesTab(hub, session)
                // Docs tab = the KycCenter, with the Switch-view toggle passed in.
                else -> KycCenter(
                    session, KycMode.Driver, vehicles = hub.me?.vehicles,
                    applying = hub.me != null,
                    bottom = driverKycContent(switching = switching, onSwitch = requestSwitch),
                )
            }
        }
    }

    // The dialog flag is cleared before onSwitch, so the dialog is not left open if the switch
    // fails or recomposes.
    if (confirmOffline) AlertDialog(
        onDismissRequest = { confirmOffline = false },
        confirmButton = { TextButton(onClick = { confirmOffline = false; onSwitch() }) { Text("Switch & go offline") } },
        dismissButton = { TextButton(onClick = { confirmOffline = false }) { Text("Stay online") } },
        title = { Text("Switch to rider?") },
        text = { Text("You're online. Switching to rider will take you offline and stop new ride offers.", style = Ng.body) },
        containerColor = Ng.paper,
    )
    // Dismissing is the only way to clear blocked. A later switch request sets it again while the
    // trip is active.
    if (blocked) InfoDialog("Finish your trip first", "You're on a trip. Switch to Rider once it's complete.") { blocked = false }
}

/**
 * Driver header: an eyebrow with the "NEPGO · <status>" line, then an actions
 * row with Go home, Admin and the Switch-view pill.
 */
@Composable
fun DriverHeader(
    title: String, online: Boolean, pendingApprovals: Int, switching: Boolean,
    onHome: () -> Unit, onAdmin: () -> Unit, onSwitch: () -> Unit,
) {
    Column(
        Modifier.fillMaxWidth().background(Ng.ink)
            .padding(start = 18.dp, end = 18.dp, top = 14.dp, bottom = 14.dp),
    ) {
        EyeBrow("NEPGO · $title", online = online)
        Spacer(Modifier.height(6.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            AdminIconButton(
                NgIcons.home, "Go home", onClick = onHome,
                modifier = Modifier.size(36.dp),
            )
            Spacer(Modifier.width(6.dp))
            AdminIconButton(
                NgIcons.shield, "Admin", onClick = onAdmin, badge = pendingApprovals,
                modifier = Modifier.size(36.dp),
            )
            // Switch-view pill; disabled while a switch is in progress.
            Row(
                modifier = Modifier.clip(RoundedCornerShape(22.dp))
                    .background(Ng.paper)
                    .clickable(enabled = !switching, onClick = onSwitch)
                    .padding(horizontal = 12.dp, vertical = 7.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The icon is decorative because the "Switch view" text beside it labels the pill.
                Icon(NgIcons.swap, null, tint = Ng.ink2, modifier = Modifier.size(16.dp))
                Spacer(Modifier.width(6.dp))
                Text("Switch view", style = Ng.body.copy(fontSize = 12.sp), color = Ng.ink2)
            }
        }
    }
}
