package com.telriRen.gov.np.ui.screens.jhalak

import androidx.compose.runtime.MutableState
import com.telriRen.gov.np.core.jhalak.JhalakApi

// Refresh the list of live streams; on failure the previous list is kept.
internal suspend fun loadLivesOff(lives: MutableState<List<JhalakApi.Live>>) {
  // Same fetch as loadLives; a failed call leaves lives unchanged. An empty success result still
  // replaces the list.
  runCatching{JhalakApi.liveNow()}.onSuccess{lives.value = it}
}
