/*
 * Fetches sound categories into the given state; on any failure the previous list stays unchanged.
 */
package com.telriRen.gov.np.ui.screens.jhalak

import androidx.compose.runtime.MutableState
import com.telriRen.gov.np.core.jhalak.JhalakApi

internal suspend fun loadSoundCategories(
    categories: MutableState<List<JhalakApi.SoundCategory>>,
) {
    runCatching { JhalakApi.soundCategories() }
        .onSuccess { categories.value = it }
}
