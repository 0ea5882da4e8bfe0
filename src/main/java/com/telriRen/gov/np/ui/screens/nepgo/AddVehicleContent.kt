/*
 * Renders the add-vehicle form in a column: title, vehicle fields, a note and a save button.
 * Pressing save marks busy as "add", clears any earlier error, and launches runAddVehicle in the
 * given scope. That call then resets busy and either closes the form or fills err.
 */
package com.telriRen.gov.np.ui.screens.nepgo

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun ColumnScope.AddVehicleContent(
    form: VehicleForm, busy: MutableState<String?>, scope: CoroutineScope,
    err: MutableState<String?>, onChanged: () -> Unit, adding: MutableState<Boolean>
) {
    SerifTitle("Add a vehicle", 18.sp)
    Spacer(Modifier.height(10.dp))
    VehicleFields(form)
    Spacer(Modifier.height(14.dp))
    Spacer(Modifier.height(4.dp))
    Body("After saving, upload this vehicle's bluebook and insurance in Documents.", size = 12.5.sp)
    Spacer(Modifier.height(10.dp))
    // Save stays disabled until the trimmed plate has at least three characters, so " AB " trims
    // to "AB" and is rejected.
    InkButton("Save vehicle", enabled = form.plate.trim().length >= 3, loading = busy.value == "add") {
        // "add" marks the running action so only this button shows progress
        busy.value = "add"; err.value = null
        scope.launch { runAddVehicle(form, onChanged, adding, err, busy) }
    }
}
