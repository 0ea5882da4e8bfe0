/*
 * Handles the role pick and the boot screen. choose uses busyRole to allow one pick at a time,
 * saves the role remotely and then locally, updates the cached session, and switches phase to the
 * shell. BootScreen shows a title and spinner and passes back presses to its caller.
 */
package com.telriRen.gov.np.ui.screens.nepgo

import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telriRen.gov.np.core.NepGoApi
import com.telriRen.gov.np.ui.components.StatusBar
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Picks a role once at a time: stores it on the server and for this user locally,
 * updates the session and switches to the shell. Errors are shown on the role screen.
 */
internal fun choose(
    scope: CoroutineScope,
    busyRole: MutableState<String?>,
    roleErr: MutableState<String?>,
    ctx: Context,
    session: NepGoSession,
    phase: MutableState<String>,
    role: String,
) {
    // A non-null busyRole means a pick is already running, so a second tap returns without
    // launching anything.
    if (busyRole.value != null) return
    busyRole.value = role
    roleErr.value = null
    scope.launch {
        try {
            // The server call runs first. If it throws, nothing is saved locally and the session
            // stays unchanged.
            NepGoApi.setRole(role)
            RolePrefs.set(ctx, session.userId, role)
            // The profile is copied only when me is already loaded; a null me stays null.
            session.me = session.me?.let { me -> me.copy(profile = me.profile.copy(role = role)) }
            // A driver starts on the "home" tab; any other role starts the rider on "ride".
            if (role == "driver") {
                session.driverTab = "home"
            } else {
                session.riderTab = "ride"
            }
            session.gate = null
            session.role = role
            phase.value = "shell"
            // The refresh is launched as a child and not awaited, so busyRole is cleared without
            // waiting for it.
            launch { session.refreshMe() }
        } catch (e: Throwable) {
            roleErr.value = errText(e)
        }
        // This line runs after both success and a caught error, so the buttons unlock either way.
        busyRole.value = null
    }
}

@Composable
internal fun BootScreen(onBack: () -> Unit) {
    BackHandler(onBack = onBack)
    Column(
        modifier = Modifier.fillMaxSize().background(Ng.paper),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        StatusBar()
        // Weights of 1 above and 1.2 below place the content slightly above the vertical centre.
        Spacer(Modifier.weight(1f))
        SerifTitle("NepGo", 34.sp)
        Spacer(Modifier.height(14.dp))
        CircularProgressIndicator(
            modifier = Modifier.size(22.dp), color = Ng.green, strokeWidth = 2.dp)
        Spacer(Modifier.height(10.dp))
        Text("Opening NepGo", color = Ng.muted, fontSize = 13.sp)
        Spacer(Modifier.weight(1.2f))
    }
}
