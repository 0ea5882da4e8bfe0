package com.telriRen.gov.np.ui.screens.nepgo

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue

import com.telriRen.gov.np.core.NepGoApi

/**
 * Cancels a scheduled booking from the upcoming list, then notifies [onChanged];
 * a failure is shown through [errState], and [busyState] is cleared afterwards.
 */
private suspend fun cancelUpcomingRow(
    r: NepGoApi.HistoryRow,
    onChanged: () -> Unit,
    errState: MutableState<String>,
    busyState: MutableState<Boolean>,
) {
    var err by errState
    var busy by busyState
    // onChanged runs only after the cancel succeeds, and any exception it throws is also caught
    // and shown as err.
    try {
        NepGoApi.cancel(r.id, "rider cancelled scheduled trip"); onChanged()
    } catch (e: Throwable) { err = errText(e) }
    // Cleared on both paths, so the row does not stay busy after a failed cancel.
    busy = false
}
