package com.telriRen.gov.np.ui.screens.nepgo

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.time.LocalDate

/**
 * "Request now" vs "Schedule for later", with the chosen time.
 */
internal class WhenChoice {
    var mode by mutableStateOf("now")           // "now" | "later"
    var at by mutableStateOf<Long?>(null)       // chosen scheduled time
    val later get() = mode == "later"
    /**
     * Null in "now" mode even when a time is set, so a time chosen before switching back is
     * dropped.
     */
    val scheduledFor get() = if (later) at else null

    // Date/time picker step in progress, and the date picked so far.
    var picking by mutableStateOf<String?>(null)
    var pickedDate by mutableStateOf<LocalDate?>(null)

    /**
     * Also clears picker progress.
     */
    fun reset() { mode = "now"; at = null; picking = null; pickedDate = null }
}
