/*
 * Suspends one linked device by id, then reloads the list; unlike removal no cipher is passed, and
 * any throw sets error.
 */
package com.telriRen.gov.np.ui.screens

import androidx.compose.runtime.MutableState
import com.telriRen.gov.np.core.nc2app.Nc2Admin
import com.telriRen.gov.np.core.nc2app.Nc2DeviceRow

internal suspend fun suspendLinkedDevice(
    row: Nc2DeviceRow,
    loading: MutableState<Boolean>,
    rows: MutableState<List<Nc2DeviceRow>>,
    error: MutableState<String?>,
) = try {
    Nc2Admin.suspendDevice(row.id)
    linkedDevicesReload(loading, rows, error)
} catch (e: Throwable) {
    error.value = e.message
}
