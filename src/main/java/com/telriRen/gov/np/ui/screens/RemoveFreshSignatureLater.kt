package com.telriRen.gov.np.ui.screens

import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.delay

private suspend fun removeFreshSignatureLater(freshSigs: SnapshotStateList<String>, sig: String) {
    delay(4_000)
    freshSigs -= sig
}
