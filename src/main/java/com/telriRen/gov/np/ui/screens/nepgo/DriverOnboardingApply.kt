/*
 * Submits the trimmed licence, vehicle form and chosen services as a driver application, putting
 * any failure in err; busy is cleared whether or not the call succeeds.
 */
package com.telriRen.gov.np.ui.screens.nepgo

import androidx.compose.runtime.MutableState

import com.telriRen.gov.np.core.NepGoApi

/** Submits the driver application, then invokes [onApplied]. */
internal suspend fun applyDriverOnboarding(
    form: VehicleForm,
    onApplied: () -> Unit,
    licence: MutableState<String>,
    services: MutableState<Set<String>>,
    err: MutableState<String>,
    busy: MutableState<Boolean>,
) {
    try {
        val lic = licence.value.trim()
        NepGoApi.driverApply(lic, form.toReq(), services.value.toList())
        onApplied()
    } catch (t: Throwable) {
        err.value = errText(t)
    }
    busy.value = false
}
