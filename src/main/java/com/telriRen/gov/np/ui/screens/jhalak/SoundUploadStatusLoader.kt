/*
 * Loads the sound upload status into state; a 404, 405 or 501 error instead marks uploads
 * unavailable.
 */
package com.telriRen.gov.np.ui.screens.jhalak

import androidx.compose.runtime.MutableState
import com.telriRen.gov.np.core.jhalak.JhalakApi

internal suspend fun loadSoundUploadStatus(
    status: MutableState<JhalakApi.SoundUploadStatus?>,
    unavailable: MutableState<Boolean>,
) {
    // Other failures and other status codes leave both states unchanged.
    runCatching { JhalakApi.soundUploadStatus() }
        .onSuccess { status.value = it }
        .onFailure { t ->
            // The server does not offer sound uploads at all.
            if (t is JhalakApi.JhalakError && t.status in setOf(404, 405, 501)) {
                unavailable.value = true
            }
        }
}
