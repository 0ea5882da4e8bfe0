/*
 * Keeps the vehicle fields as Compose state, with defaults such as class "car" and seats "4", and
 * turns them into a NepGoApi.VehicleReq.
 */
package com.telriRen.gov.np.ui.screens.nepgo

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.telriRen.gov.np.core.NepGoApi

internal class VehicleForm {
    var plate by mutableStateOf("")
    var cls by mutableStateOf("car")
    var make by mutableStateOf("")
    var model by mutableStateOf("")
    var year by mutableStateOf("")
    var colour by mutableStateOf("")
    var seats by mutableStateOf("4")
    var fuel by mutableStateOf("petrol")
    var trans by mutableStateOf("manual")
    /**
     * Blank make, model or colour become null, as does a year or seat count that isn't an integer
     * (e.g. "abc"); plate is sent trimmed, even if empty.
     */
    fun toReq() = NepGoApi.VehicleReq(
        plate.trim(), cls, make.trim().ifEmpty { null }, model.trim().ifEmpty { null },
        year.trim().toIntOrNull(), colour.trim().ifEmpty { null },
        seats.trim().toIntOrNull(), fuel, trans,
    )
}
