/*
 * Shows a full-screen column whose body follows the current SpeakerFlow phase read from the passed
 * State: nothing when idle, a working view while uploading or processing, an error with a Close
 * button on failure, and the Labeller once a result is ready. The top bar's back action calls
 * SpeakerFlow.cancel() only in the Ready or Failed phase; in other phases it just sets
 * SpeakerFlow.visible to false.
 */
package com.telriRen.gov.np.ui.notes

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.telriRen.gov.np.ui.theme.PaperColors

/** Full-screen host for the server speaker-separation flow. */
@Composable
internal fun SpeakerFlowHostContent(colors: PaperColors, phaseState: State<SpeakerFlow.Phase>) {
    // Status and navigation bar padding keeps the top bar and content clear of the system bars.
    Column(Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // The back lambda reads phaseState.value when clicked, so it acts on the phase at that
        // moment rather than at composition.
        PaperTopBar(
            colors, "Identify speakers", "Server copy is deleted after you save",
            { if (phaseState.value is SpeakerFlow.Phase.Ready || phaseState.value is SpeakerFlow.Phase.Failed) SpeakerFlow.cancel() else SpeakerFlow.visible.value = false },
        )
        // A local copy lets the when branches smart-cast, which a State property read cannot.
        val phase = phaseState.value
        when (phase) {
            is SpeakerFlow.Phase.Idle -> Unit
            is SpeakerFlow.Phase.Uploading -> Working(
                colors, "Uploading the recording",
                phase.progress,
                "Only this one recording is uploaded, over an encrypted connection.",
            )
            is SpeakerFlow.Phase.Processing -> {
                // A server progress of 0 means nothing has been reported yet, so no fraction is passed.
                val stage = phase.stage
                // Checks run in order: "waiting" wins first, and a null stage with queue 3 gives
                // "In the queue (3 ahead)". Any other non-null stage falls through to the last
                // title.
                val title = when {
                    stage == "waiting" -> "Waiting for the server"
                    stage == null && phase.queue > 0 -> "In the queue (${phase.queue} ahead)"
                    stage == null -> "Queued"
                    else -> "Separating voices and transcribing"
                }
                // Progress is treated as a percentage, so 40 becomes 0.4f.
                Working(
                    colors, title,
                    if (phase.progress > 0) phase.progress / 100f else null,
                    "This can take a few minutes. You can go back; it keeps working while the app is open.",
                )
            }
            is SpeakerFlow.Phase.Failed -> Column(
                Modifier.padding(24.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                Text(text = phase.message, color = colors.danger, fontSize = 15.sp)
                // Close ends the flow the same way the top bar's back action does in this phase.
                GhostButton(colors, "Close", onClick = { SpeakerFlow.cancel() })
            }
            is SpeakerFlow.Phase.Ready -> Labeller(colors, phase.result)
        }
    }
}
