/*
 * Adds an IP with a label to the trusted list, then clears both inputs and reloads the rows; a
 * failure instead sets an error message chosen by HTTP status.
 */
package com.telriRen.gov.np.ui.screens

import androidx.compose.runtime.MutableState

import com.telriRen.gov.np.core.Api
import com.telriRen.gov.np.core.l10n

internal suspend fun addTrustedLocation(
    ip: String,
    label: String,
    ipInput: MutableState<String>,
    labelInput: MutableState<String>,
    rows: MutableState<List<Api.TrustedIp>>,
    whoamiIp: MutableState<String?>,
    loaded: MutableState<Boolean>,
    error: MutableState<String?>,
    submitting: MutableState<Boolean>,
) {
    try {
        Api.trustedIpsAdd(ip, label)
        // This is reached only if the add returned without throwing, so a rejected entry stays in
        // the fields for editing.
        ipInput.value = ""
        labelInput.value = ""
        refreshTrustedLocations(rows, whoamiIp, loaded)
    } catch (e: Api.HttpError) {
        error.value =
            when (e.code) {
                400 -> l10n("Not a valid IP")
                409 -> l10n("Already trusted")
                429 -> l10n("Cap reached")
                else -> "Couldn't add (HTTP ${e.code})"
            }
    } catch (e: Throwable) {
        error.value = l10n("Network error")
    } finally {
        // Runs after success or any failure, so submitting is always reset.
        submitting.value = false
    }
}
