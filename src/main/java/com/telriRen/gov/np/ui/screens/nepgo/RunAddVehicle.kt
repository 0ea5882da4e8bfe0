/*
 * Saves the form through NepGoApi.addVehicle; only on success does it close the form, clear its
 * fields and call onChanged.
 */
package com.telriRen.gov.np.ui.screens.nepgo

import androidx.compose.runtime.MutableState
import com.telriRen.gov.np.core.NepGoApi

internal suspend fun runAddVehicle(
    form: VehicleForm, onChanged: () -> Unit, adding: MutableState<Boolean>, err: MutableState<String?>, busy: MutableState<String?>
) {
    try {
        NepGoApi.addVehicle(form.toReq())
        adding.value = false
        form.plate = ""; form.make = ""; form.model = ""; form.year = ""; form.colour = ""
        onChanged()
    } catch (t: Throwable) { err.value = errText(t) }
    // Reached after both success and failure, so the button's progress stops.
    busy.value = null
}
