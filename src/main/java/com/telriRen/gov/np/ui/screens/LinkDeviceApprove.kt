/*
 * Approves a reviewed link using the history choice and cipher, setting done on success or the
 * error on failure.
 */
package com.telriRen.gov.np.ui.screens

import androidx.compose.runtime.MutableState
import com.telriRen.gov.np.core.nc2app.Nc2Admin
import com.telriRen.gov.np.core.nc2app.Nc2LinkReview
import javax.crypto.Cipher

internal suspend fun linkDeviceApprove(
    review: Nc2LinkReview,
    historyAll: MutableState<Boolean>,
    cipher: Cipher,
    done: MutableState<Boolean>,
    error: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    try {
        Nc2Admin.approveLink(review, historyAll.value, cipher)
        done.value = true
    } catch (e: Throwable) {
        error.value = e.message
    }
    // Not in a finally block, yet reached either way since Throwable is caught.
    busy.value = false
}
