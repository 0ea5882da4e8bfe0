/*
 * Parses scanned text into a link review via Nc2Admin, storing the review and clearing any error
 * on success.
 */
package com.telriRen.gov.np.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.telriRen.gov.np.core.nc2app.Nc2Admin
import com.telriRen.gov.np.core.nc2app.Nc2LinkReview

internal suspend fun linkDeviceReview(
    text: String,
    openedAt: Long,
    review: MutableState<Nc2LinkReview?>,
    error: MutableState<String?>,
    scanKey: MutableIntState,
) {
    try {
        val r = Nc2Admin.reviewLink(text, openedAt)
        review.value = r
        // Cleared so an error from an earlier failed scan does not linger beside the new review.
        error.value = null
    } catch (e: Throwable) {
        error.value = e.message
        // Re-key the scanner after a failed review.
        scanKey.intValue += 1
    }
}
