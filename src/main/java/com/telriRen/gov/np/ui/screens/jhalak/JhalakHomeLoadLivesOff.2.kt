package com.telriRen.gov.np.ui.screens.jhalak

import androidx.compose.runtime.MutableState

import com.telriRen.gov.np.core.jhalak.JhalakApi

// Refresh the list of live streams; on failure the previous list is kept.
private suspend fun loadLivesOff(lives: MutableState<List<JhalakApi.Live>>) {
    // An empty success result still replaces the list; only failures keep it.
    runCatching { JhalakApi.liveNow() }.onSuccess { lives.value = it }
}
