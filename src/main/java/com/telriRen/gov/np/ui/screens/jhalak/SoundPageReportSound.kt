/*
 * Submits a report for one sound through JhalakApi.reportSound. On success it passes a thank-you
 * message to onDone. On failure it clears busy and sets a user-facing error message.
 */
package com.telriRen.gov.np.ui.screens.jhalak

import androidx.compose.runtime.MutableState

import com.telriRen.gov.np.core.jhalak.JhalakApi

/** Sends a report for a sound; a 429 response means the daily report limit was reached. */
internal suspend fun sendSoundReport(
    soundId: String,
    reason: String,
    note: MutableState<String>,
    claimantName: MutableState<String>,
    originalLink: MutableState<String>,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    onDone: (String) -> Unit,
) {
    // The note, claimant name and link are sent untrimmed, and busy is reset only on failure.
    runCatching {
        JhalakApi.reportSound(
            soundId,
            reason,
            note.value,
            claimantName.value,
            originalLink.value,
        )
    }.onSuccess {
        onDone("Thanks. We'll review this sound.")
    }.onFailure { ex ->
        busy.value = false
        // For example, a JhalakError with status 429 gets the daily-limit text. A 500 error, or
        // any exception that is not a JhalakError, gets the generic retry text.
        val friendly = if (ex is JhalakApi.JhalakError && ex.status == 429) {
            "You've sent a lot of reports today. Try again tomorrow."
        } else {
            "Couldn't send the report. Try again."
        }
        error.value = friendly
    }
}
