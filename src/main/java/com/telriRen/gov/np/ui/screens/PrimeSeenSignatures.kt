package com.telriRen.gov.np.ui.screens

import androidx.compose.runtime.MutableState
import com.telriRen.gov.np.ui.chat.ChatMsg
import kotlinx.coroutines.delay

internal suspend fun primeSeenSignatures(
    latestMsgs: () -> List<ChatMsg>,
    seenSigs: MutableSet<String>,
    primedState: MutableState<Boolean>,
) {
    // Messages already present after the initial load are marked as seen, so they get no effects.
    delay(1_800)
    latestMsgs().forEach { seenSigs += sigOf(it) }
    primedState.value = true
}
