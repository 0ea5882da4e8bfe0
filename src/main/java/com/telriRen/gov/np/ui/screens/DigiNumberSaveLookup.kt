/*
 * Saves the picked lookup setting and shows the value the server returns, restores the previous
 * value on any failure, then clears the saving flag.
 */
package com.telriRen.gov.np.ui.screens

import androidx.compose.runtime.MutableState

import com.telriRen.gov.np.core.DigiNumberApi

internal suspend fun saveLookupSetting(
    picked: String,
    previous: String,
    lookup: MutableState<String>,
    savingLookup: MutableState<Boolean>,
) {
    val saved = try { DigiNumberApi.setLookupSetting(picked) }
        catch (_: Throwable) { previous }
    lookup.value = saved; savingLookup.value = false
}
