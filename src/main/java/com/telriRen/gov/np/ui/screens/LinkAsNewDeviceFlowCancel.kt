/*
 * Cancels the pending link session, then clears the session and state.
 */
package com.telriRen.gov.np.ui.screens

import androidx.compose.runtime.MutableState
import com.telriRen.gov.np.core.nc2app.Nc2Admin
import com.telriRen.gov.np.core.nc2app.Nc2LinkSession

internal suspend fun linkAsNewDeviceFlowCancel(
    s: Nc2LinkSession,
    session: MutableState<Nc2LinkSession?>,
    state: MutableState<String>,
) {
    Nc2Admin.cancelLink(s)
    // Cleared only after cancelLink returns without throwing.
    session.value = null
    state.value = ""
}
