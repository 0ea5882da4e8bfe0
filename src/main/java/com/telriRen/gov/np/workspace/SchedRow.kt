package com.telriRen.gov.np.workspace

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** A schedule row: key is stable (blockId); amount is rupee input text (parsed with Money.parseAmount);
 *  due is date text (null = not set). */
class SchedRow(val key: String = blockId(), amount: String = "", due: String? = null) {
    /**
     * These are Compose state, so edits to amount or due recompose readers. The key never changes.
     */
    var amount by mutableStateOf(amount)
    var due by mutableStateOf(due)
}
