/*
 * Checks scanned text against the peer's safety number, then stores the outcome with a message
 * naming who and ends scanning.
 */
package com.telriRen.gov.np.ui.screens

import androidx.compose.runtime.MutableState
import com.telriRen.gov.np.core.nc2app.Nc2

internal suspend fun verifySafetyNumber(
    peer: String,
    text: String,
    who: String,
    result: MutableState<Pair<Boolean, String>?>,
    scanning: MutableState<Boolean>,
) {
    // With no try here, a throw propagates and leaves scanning true.
    val ok = Nc2.verifyScannedSafety(peer, text)
    val msg = if (ok) "The codes match. $who is verified." else "The codes don't match. Don't mark $who as verified."
    result.value = ok to msg
    scanning.value = false
}
