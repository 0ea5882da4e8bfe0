/*
 * Removes one linked device with the given cipher, then reloads the list; a throw from either step
 * sets error and skips the rest.
 */
package com.telriRen.gov.np.ui.screens

import androidx.compose.runtime.MutableState
import com.telriRen.gov.np.core.nc2app.Nc2Admin
import com.telriRen.gov.np.core.nc2app.Nc2DeviceRow
import javax.crypto.Cipher

internal suspend fun removeLinkedDevice(
    row: Nc2DeviceRow,
    cipher: Cipher,
    loading: MutableState<Boolean>,
    rows: MutableState<List<Nc2DeviceRow>>,
    error: MutableState<String?>,
) = try {
    Nc2Admin.removeDevice(row.id, cipher)
    linkedDevicesReload(loading, rows, error)
} catch (e: Throwable) {
    error.value = e.message
}
