/*
 * Makes the vehicle primary by plate and calls onChanged on success; any failure sets err, and
 * busy is cleared either way.
 */
package com.telriRen.gov.np.ui.screens.nepgo

import androidx.compose.runtime.MutableState
import com.telriRen.gov.np.core.NepGoApi

internal suspend fun runSetPrimaryVehicle(
    v: NepGoApi.Vehicle, onChanged: () -> Unit, err: MutableState<String?>, busy: MutableState<String?>
) {
    try { NepGoApi.setPrimaryVehicle(v.plate); onChanged() } catch (t: Throwable) { err.value = errText(t) }; busy.value = null
}
