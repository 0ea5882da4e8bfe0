/*
 * Fetches a vCard through the supplied loader and saves it for the given number, showing a short
 * toast if either step throws.
 */
package com.telriRen.gov.np.ui.screens

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

internal suspend fun saveContactCard(
    ctx: Context,
    number: String,
    loadVcard: suspend () -> String,
    saving: MutableState<Boolean>,
) {
    try {
        val vcard = loadVcard()
        saveVcard(ctx, number, vcard)
    } catch (_: Throwable) {
        Toast.makeText(ctx, "Couldn't get the contact card. Try again.", Toast.LENGTH_SHORT).show()
    }
    // Reset on both paths, ending the caller's saving state.
    saving.value = false
}
