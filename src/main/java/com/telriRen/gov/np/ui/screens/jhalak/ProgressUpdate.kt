/*
 * Writes one upload fraction into a shared Compose state, which the upload flow resets to null
 * when it finishes.
 */
package com.telriRen.gov.np.ui.screens.jhalak

import androidx.compose.runtime.MutableState

internal suspend fun updateProgress(
    fraction: Float,
    uploadProgress: MutableState<Float?>
) {
    uploadProgress.value = fraction
}
