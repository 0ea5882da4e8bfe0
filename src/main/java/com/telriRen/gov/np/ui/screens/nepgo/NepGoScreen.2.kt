package com.telriRen.gov.np.ui.screens.nepgo

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext

import com.telriRen.gov.np.Router

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

@Composable
fun NepGoScreen(router: Router) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    // Session state survives recreation; keyed by the userId so a different user gets a fresh session.
    val session = rememberSaveable(
        router.userId,
        saver = nepGoSessionSaver(router.userId),
    ) { NepGoSession(userId = router.userId) }
    // Created and seeded only once while this screen stays in composition.
    val here = remember { Here().also { it.seed(context) } }
    val trips = remember { RiderTrips() }
    // Screen phase:
    //   "boot"  -- initial loading state.
    //   "gate"  -- no stored role for this user; the session is refreshed and the verify sheet shows.
    //   "shell" -- the resolved session role is shown.
    val phase = remember { mutableStateOf("boot") }
    val busyRole = remember { mutableStateOf<String?>(null) }
    val roleErr = remember { mutableStateOf<String?>(null) }

    // Pre-warm on the IO thread.
    LaunchedEffect(Unit) { withContext(Dispatchers.IO) { warmUpNepGo(context) } }

    // Keyed on session, so a different userId gives a new session and the role is resolved again.
    LaunchedEffect(session) {
        val cached = RolePrefs.get(context, session.userId)
        // With no stored role the gate shows and the profile is refreshed, but no trip is loaded
        // and no role is resolved here.
        if (cached == null) { phase.value = "gate"; session.refreshMe(); return@LaunchedEffect }
        // On timeout fall back to the session's known profile and no trip.
        val loaded = withTimeoutOrNull(6000) { MeAndTripScope(session).load() } ?: (session.me to null)
        val me = loaded.first
        val view = loaded.second
        // A live trip's role wins, then the profile's last role, then the stored one.
        val trueRole = view?.takeIf { it.isLive }?.role
            ?.takeIf { it == "rider" || it == "driver" }
        val inherited = me?.profile?.last_role?.takeIf { it == "rider" || it == "driver" }
        // cached is non-null past the early return, so role is never null. Example: live trip
        // "driver" with last_role "rider" gives "driver".
        val role = trueRole ?: inherited ?: cached
        // The stored role is written only when it changes.
        if (role != cached) RolePrefs.set(context, session.userId, role)
        session.role = role ; phase.value = "shell"
        // Sync the resolved role to the server when it differs from the profile's last role.
        if (me != null && role != inherited) launch { SetRoleAction(role, session)() }
    }

    // Clear a role-change error after a while once the shell is showing.
    LaunchedEffect(roleErr.value, phase.value) {
        // Keyed on both error and phase, so a new error or a return to the shell restarts the full
        // 8000 ms wait.
        if (roleErr.value != null && phase.value == "shell") {
            delay(8000)
            roleErr.value = null
        }
    }

    CompositionLocalProvider(LocalNepGo provides session) {
        Box(Modifier.fillMaxSize().background(Ng.paper), contentAlignment = Alignment.TopStart) {
            // A null role in the shell is shown as "boot", so the animation key is never null.
            val target = if (phase.value == "shell") (session.role ?: "boot") else phase.value
            AnimatedContent(
                targetState = target,
                transitionSpec = {
                    (fadeIn(tween(280), initialAlpha = 0f) + scaleIn(tween(280), initialScale = 0.98f))
                        .togetherWith(fadeOut(tween(180), targetAlpha = 0f))
                },
                modifier = Modifier.fillMaxSize(),
                label = "nepgo-role",
            ) { phaseOrRole ->
                NepGoScreenAnimatedContent(router, session, here, trips, busyRole,
                    roleErr, scope, context, phase)
            }
            // Drawn after the content in the Box, so the sheet sits above every phase.
            VerifySheet(session)
        }
    }
}
