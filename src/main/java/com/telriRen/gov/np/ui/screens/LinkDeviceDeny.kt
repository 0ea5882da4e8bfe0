/*
 * Denies the reviewed link by its id, clears the held review and routes to LinkedDevices; if
 * denyLink throws, neither step follows.
 */
package com.telriRen.gov.np.ui.screens

import androidx.compose.runtime.MutableState
import com.telriRen.gov.np.Router
import com.telriRen.gov.np.Screen
import com.telriRen.gov.np.core.nc2app.Nc2Admin
import com.telriRen.gov.np.core.nc2app.Nc2LinkReview

internal suspend fun linkDeviceDeny(
    review: Nc2LinkReview,
    router: Router,
    reviewState: MutableState<Nc2LinkReview?>,
) {
    Nc2Admin.denyLink(review.linkId)
    reviewState.value = null
    router.go(Screen.LinkedDevices)
}
