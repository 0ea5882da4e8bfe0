package com.telriRen.gov.np.ui.screens.jhalak

import androidx.compose.runtime.MutableState
import com.telriRen.gov.np.core.jhalak.JhalakApi

// Refresh the list of live streams; on failure the previous list is kept.
internal suspend fun loadLives(lives: MutableState<List<JhalakApi.Live>>) {
  // A failure keeps the previous list, while an empty result replaces it. runCatching catches
  // every Throwable, cancellation included; only a success writes to lives.
  runCatching{JhalakApi.liveNow()}.onSuccess{lives.value = it}
}
