/*
 * Saves the draft by updating the given car or creating a new one. onSaved receives null after an
 * update, or the new id when it is not blank.
 */
package com.telriRen.gov.np.ui.screens.nepgo

import androidx.compose.runtime.MutableState
import com.telriRen.gov.np.core.NepGoApi

/** Persist the draft: update the existing car or create a new one. */
internal suspend fun saveCarForm(
    existing: NepGoApi.Car?,
    req: NepGoApi.CarReq,
    onSaved: (String?) -> Unit,
    err: MutableState<String?>,
    saving: MutableState<Boolean>,
) {
    try {
        if (existing != null) {
            NepGoApi.updateCar(existing.id, req)
            onSaved(null)
        } else {
            val created = NepGoApi.createCar(req)
            onSaved(created.id.takeIf(String::isNotBlank))
        }
    } catch (e: Throwable) {
        err.value = errText(e)
    }
    // This runs after both success and a caught failure, so the saving flag is always cleared.
    saving.value = false
}
