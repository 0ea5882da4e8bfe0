/*
 * Sends the driver's online request and copies the server's answer into the shared DriverHub,
 * emptying its board when that answer is offline.
 */
package com.telriRen.gov.np.ui.screens.nepgo

import android.content.Context
import android.location.Location

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.telriRen.gov.np.core.NepGoApi

/** Toggles the driver's online state, sending the current location when going online. */
internal suspend fun setDriverOnline(
    want: Boolean,
    live: State<Location?>,
    ctx: Context,
    hub: DriverHub,
    session: NepGoSession?,
    toggleErr: MutableState<String>,
    toggling: MutableState<Boolean>,
) {
    try {
        // Going online prefers the live fix and otherwise waits up to 6000 ms for NgLocation;
        // going offline sends no coordinates.
        val here = if (want) live.value ?: NgLocation.current(ctx, 6000L) else null
        val resp = NepGoApi.driverOnline(want, hub.services.toList(), here?.latitude, here?.longitude)
        hub.online = resp.online
        if (!hub.online) hub.board = emptyList()
    } catch (t: Throwable) {
        // A precondition failure goes to the session gate when a session exists; anything else is
        // shown as text.
        if (t.isPrecondition() && session != null) session.precondition(GateAction.GoOnline) else {
            toggleErr.value = errText(t)
        }
    }
    toggling.value = false
}
