package com.telriRen.gov.np.ui.screens.jhalak

import androidx.compose.runtime.MutableState

import com.telriRen.gov.np.core.jhalak.JhalakApi

// Refresh the stories tray; on failure the previous tray is kept.
private suspend fun loadTray(tray: MutableState<List<JhalakApi.TrayEntry>>) {
    // An empty tray from storiesTray still overwrites; a thrown failure leaves it untouched.
    runCatching { JhalakApi.storiesTray() }.onSuccess { tray.value = it }
}
