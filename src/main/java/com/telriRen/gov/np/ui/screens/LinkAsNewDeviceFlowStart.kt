/*
 * Starts linking as a new device: the session from startLink is stored and the state set to
 * pending, while any failure only sets the error.
 */
package com.telriRen.gov.np.ui.screens

import androidx.compose.runtime.MutableState
import com.telriRen.gov.np.core.nc2app.Nc2Admin
import com.telriRen.gov.np.core.nc2app.Nc2LinkSession

internal suspend fun linkAsNewDeviceFlowStart(
    session: MutableState<Nc2LinkSession?>,
    state: MutableState<String>,
    error: MutableState<String?>,
) {
    try {
        val s = Nc2Admin.startLink()
        session.value = s
        state.value = "pending"
    } catch (e: Throwable) {
        error.value = e.message
    }
}
