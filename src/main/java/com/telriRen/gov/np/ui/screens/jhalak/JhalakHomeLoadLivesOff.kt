package com.telriRen.gov.np.ui.screens.jhalak

import androidx.compose.runtime.MutableState
import com.telriRen.gov.np.core.jhalak.JhalakApi

internal suspend fun loadLivesOff(lives: MutableState<List<JhalakApi.Live>>) {
  // Same fetch as loadLives; a failed call leaves lives unchanged.
  runCatching{JhalakApi.liveNow()}.onSuccess{lives.value = it}
}
