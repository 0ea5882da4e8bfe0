package com.telriRen.gov.np.ui.screens

import androidx.compose.runtime.MutableState
import com.telriRen.gov.np.core.nc2app.Nc2Admin
import com.telriRen.gov.np.core.nc2app.Nc2DeviceRow

// --- Linked devices ---

private fun linkedDevices(state: MutableState<List<Nc2DeviceRow>>): List<Nc2DeviceRow> = state.value

private fun linkedDevicesBusy(state: MutableState<Boolean>): Boolean = state.value

private fun setLinkedDevicesBusy(state: MutableState<Boolean>, busy: Boolean) {
    state.value = busy
}

private fun linkedDevicesMessage(state: MutableState<String>): String = state.value

private fun linkedDevicesPending(state: MutableState<Boolean>): Boolean = state.value

internal fun setLinkedDevicesPending(state: MutableState<Boolean>, pending: Boolean) {
    state.value = pending
}

// Loads the device list, reporting a message if that fails; the busy flag is set while loading.
internal suspend fun linkedDevicesReload(
    busy: MutableState<Boolean>,
    devices: MutableState<List<Nc2DeviceRow>>,
    message: MutableState<String>,
) {
    setLinkedDevicesBusy(busy, true)
    try {
        setLinkedDevices(devices, Nc2Admin.devices())
    } catch (e: Throwable) {
        // On failure the earlier device list is left as it was; only the message changes.
        setLinkedDevicesMessage(message, "Couldn't load your devices")
    }
    // Reached after success and after any caught failure, because the catch swallows every
    // Throwable, so the busy flag is cleared either way.
    setLinkedDevicesBusy(busy, false)
}
