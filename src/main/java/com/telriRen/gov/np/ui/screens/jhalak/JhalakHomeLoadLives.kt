package com.telriRen.gov.np.ui.screens.jhalak

import androidx.compose.runtime.MutableState
import com.telriRen.gov.np.core.jhalak.JhalakApi

internal suspend fun loadLives(lives: MutableState<List<JhalakApi.Live>>) {
  // A failure keeps the previous list, while an empty result replaces it.
  runCatching{JhalakApi.liveNow()}.onSuccess{lives.value = it}
}
