package com.telriRen.gov.np.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import com.telriRen.gov.np.Router
import com.telriRen.gov.np.core.nc2app.Nc2Alarm
import com.telriRen.gov.np.core.nc2app.Nc2DeviceRow
import com.telriRen.gov.np.core.nc2app.Nc2LinkRequest

// State readers for the overlay's alarm list and pending link request.
private fun overlayAlarms(state: State<List<Nc2Alarm>>): List<Nc2Alarm> = state.value

/**
 * Reading value during composition records the read, so a new link request recomposes the caller.
 */
private fun overlayLinkRequest(state: State<Nc2LinkRequest>): Nc2LinkRequest = state.value

// Restart helpers: each re-runs a composable with the arguments it was last called with.
@Composable
private fun restartBadge(text: String, color: Color) {
    Badge(text, color)
}

@Composable
private fun restartDeviceCard(
    row: Nc2DeviceRow,
    flag: Boolean,
    onRemove: () -> Unit,
    onSuspend: () -> Unit,
    onLeave: () -> Unit,
) {
    // The three callbacks share the type () -> Unit, so swapping remove, suspend and leave would
    // still compile but hand DeviceCard the wrong action.
    DeviceCard(row, flag, onRemove, onSuspend, onLeave)
}

@Composable
private fun restartNc2OverlayFirst(router: Router, modifier: Modifier) {
    Nc2Overlay(router, modifier)
}

@Composable
private fun restartNc2OverlaySecond(router: Router, modifier: Modifier) {
    Nc2Overlay(router, modifier)
}

@Composable
private fun restartNc2OverlayThird(router: Router, modifier: Modifier) {
    Nc2Overlay(router, modifier)
}
