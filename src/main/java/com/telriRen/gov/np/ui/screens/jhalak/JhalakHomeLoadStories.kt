package com.telriRen.gov.np.ui.screens.jhalak

import androidx.compose.runtime.MutableState
import com.telriRen.gov.np.core.jhalak.JhalakApi

// Stories are only fetched for signed-in users; failures leave the tray unchanged.
internal suspend fun loadStories(signedIn: Boolean, tray: MutableState<List<JhalakApi.TrayEntry>>) {
  // When signed out, any earlier tray value stays; it is not cleared.
  if (signedIn) runCatching{JhalakApi.storiesTray()}.onSuccess{tray.value = it}
}
