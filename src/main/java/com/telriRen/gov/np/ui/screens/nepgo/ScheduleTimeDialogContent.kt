/*
 * Lays out the time step in a vertically scrollable box and passes the sheet a problem computed
 * from the chosen time and the captured now. The dial flag lives in the caller's dialState, so a
 * toggle outlives this composable's recomposition and is seen by whoever owns that state.
 */
package com.telriRen.gov.np.ui.screens.nepgo

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.TimePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import java.time.LocalDate

/** Time step of the picker sheet, with the dial toggle and confirm wiring. */
@Composable
private fun ScheduleTimeDialogContent(
    date: LocalDate,
    state: TimePickerState,
    chosen: Long,
    now: Long,
    onBack: () -> Unit,
    onDismiss: () -> Unit,
    onPick: (Long) -> Unit,
    dialState: MutableState<Boolean>,
) {
    Box(
        Modifier
            .verticalScroll(rememberScrollState()),
        contentAlignment = Alignment.TopStart,
    ) {
        // Delegating to dialState means the toggle lambda writes straight back into the caller's
        // state.
        var dial by dialState
        // Recomputed on each recomposition from the given chosen and now; it only drives what the
        // sheet shows, while confirming runs its own check.
        val inShellProblem = scheduleProblem(chosen, now)
        ScheduleTimeSheet(
            date = date, state = state, dial = dial,
            problem = inShellProblem,
            onToggleDial = { dial = !dial },
            onBack = onBack, onCancel = onDismiss,
            // re-checked against the current time at tap, not the captured `now`.
            onConfirm = { if (scheduleProblem(chosen) == null) onPick(chosen) },
        )
    }
}
