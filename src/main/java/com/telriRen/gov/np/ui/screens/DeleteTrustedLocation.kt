package com.telriRen.gov.np.ui.screens

import androidx.compose.runtime.MutableState

import com.telriRen.gov.np.core.Api

internal suspend fun deleteTrustedLocation(
    row: Api.TrustedIp,
    rows: MutableState<List<Api.TrustedIp>>,
    whoamiIp: MutableState<String?>,
    loaded: MutableState<Boolean>,
) {
    try {
        // A failed delete sets no error message, so the reloaded list is the only feedback.
        Api.trustedIpsDelete(row.id)
    } catch (e: Throwable) {
        // best-effort
    }
    // Reload the list whether or not the delete succeeded.
    refreshTrustedLocations(rows, whoamiIp, loaded)
}
