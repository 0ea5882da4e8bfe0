package com.telriRen.gov.np.ui.screens

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.telriRen.gov.np.ui.chat.ChatMsg
import com.telriRen.gov.np.ui.effects.ScreenEffect
import com.telriRen.gov.np.ui.effects.SendFx
import com.telriRen.gov.np.ui.effects.detectScreenEffect
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.math.abs

internal fun processNewMessages(
    msgs: List<ChatMsg>,
    seenSigs: MutableSet<String>,
    freshSigs: SnapshotStateList<String>,
    fxScale: Float,
    scope: CoroutineScope,
    primedState: () -> Boolean,
    peerTypingUntilState: MutableLongState,
    screenFxState: MutableState<Pair<ScreenEffect, String>?>,
) {
    if (!primedState()) return
    val now = System.currentTimeMillis()
    msgs.forEach { msg ->
        val sig = signatureOrSeen(msg)
        // A message is fresh when first seen, not deleted and sent within the last 90 seconds.
        val fresh = seenSigs.add(sig) && !msg.deleted && abs(now - msg.ts) <= 90_000
        if (!fresh) return@forEach
        if (msg.incoming) peerTypingUntilState.longValue = 0L
        freshSigs += sig
        if (screenFxState.value == null && fxScale > 0f) {
            (msg.screenFx ?: if (msg.sendFx != SendFx.InvisibleInk) detectScreenEffect(msg.text) else null)
                ?.let { fx -> screenFxState.value = fx to sig }
        }
        scope.launch {
            delay(4_000)
            freshSigs -= sig
        }
    }
}

private fun signatureOrSeen(msg: ChatMsg): String = sigOf(msg)
