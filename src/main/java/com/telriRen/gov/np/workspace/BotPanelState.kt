package com.telriRen.gov.np.workspace

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList

/** Conversation state of the bot panel: the turns so far and whether a request is in flight. */
class BotPanelState {
    /**
     * Snapshot list, so Compose redraws when turns change.
     */
    val turns: SnapshotStateList<Turn> = mutableStateListOf()
    /**
     * Snapshot state; readers recompose when it flips.
     */
    var busy by mutableStateOf(false)
}
