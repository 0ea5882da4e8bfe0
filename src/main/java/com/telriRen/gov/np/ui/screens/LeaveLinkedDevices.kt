/*
 * Leaves linked-device mode for this device, closes the confirmation, restarts Nc2 for the
 * router's user, then goes Home; any throw stores its message in error.
 */
package com.telriRen.gov.np.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.telriRen.gov.np.Router
import com.telriRen.gov.np.Screen
import com.telriRen.gov.np.core.nc2app.Nc2
import com.telriRen.gov.np.core.nc2app.Nc2Admin

internal suspend fun leaveLinkedDevices(
    ctx: Context,
    router: Router,
    confirmLeave: MutableState<Boolean>,
    error: MutableState<String?>,
) = try {
    Nc2Admin.leaveThisDevice()
    // Reached only after leaving succeeds, so a later throw still leaves the dialog closed.
    confirmLeave.value = false
    Nc2.start(ctx, router.userId)
    router.go(Screen.Home)
} catch (e: Throwable) {
    error.value = e.message
}
