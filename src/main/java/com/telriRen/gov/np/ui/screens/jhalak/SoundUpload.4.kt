/*
 * Runs a two-step sound upload flow in Compose: a recording screen, then a trim-and-submit screen,
 * with result cards shown after an action. SoundUploadRoute holds a nullable draft and an action
 * string, and picks one screen in a fixed order: the submit card, the delete card, the trim step
 * when a draft exists, or else the mic step. MicStep runs two coroutine loops keyed on running,
 * one fast tick for the bar animation and one seconds counter capped at JhalakApi.MAX_SOUND_SEC.
 * Stopping the recording passes a simulated draft up through onDraft. TrimStep draws the selection
 * over the waveform and previews that range through an audio player it polls every 60 ms. Both
 * result cards clear the draft and the action, which brings the flow back to the mic step.
 */
package com.telriRen.gov.np.ui.screens.jhalak

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telriRen.gov.np.core.jhalak.JhalakApi
import com.telriRen.gov.np.core.jhalak.JhalakApi.SoundDraft
import kotlinx.coroutines.delay

/**
 * Each branch returns early, so exactly one screen composes per pass, and the checks run in
 * priority order: action first, then draft.
 */
@Composable
fun SoundUploadRoute(
    sessionKey: String,
) {
    // A null draft means nothing has been recorded yet and shows MicStep; a non-null draft shows
    // TrimStep.
    var draft by remember { mutableStateOf<SoundDraft?>(null) }
    // Matched by string equality against "submit" and "delete"; any other non-null value falls
    // through to the draft check.
    var actionDone by remember { mutableStateOf<String?>(null) }

    // This check runs before the draft check because draft is still non-null after a submit, and
    // the card must replace the trim step until its callback clears both values.
    if (actionDone == "submit") {
        // The trailing lambda clears both actionDone and draft, so the next composition falls back
        // to MicStep rather than reopening the trim step.
        ResultCard(
            "बिगुल बजाउँदैछौँ",
            listOf(ResultBullet("💬", "तपाईंको ध्वनि फायलको पुष्टि सकिङ्छ…")),
            "रेकर्डिङमा", JhalakPalette.TealDeep to JhalakPalette.Teal,
        ) { actionDone = null; draft = null }
        return
    }
    if (actionDone == "delete") {
        ResultCard(
            "✓ ध्वनि मेटाइयो",
            listOf(ResultBullet("💬", "नयाँ सन्देश पठाउने पृष्ठ खोलिँदैछ…")),
            "सन्देशतिर", JhalakPalette.TealDeep to JhalakPalette.Teal,
        ) { actionDone = null; draft = null }
        return
    }

    // onCancel drops the draft and returns to MicStep; onSubmit sets "submit", which the first
    // check catches on recomposition.
    draft?.let { d ->
        TrimStep(d, { draft = null }, { actionDone = "submit" })
        return
    }

    // Receiving a draft makes it non-null, so the next composition shows TrimStep.
    MicStep { draft = it }
}

/**
 * running starts as true, so the timer and the animation begin as soon as this step first
 * composes.
 */
@Composable
private fun MicStep(
    onDraft: (SoundDraft) -> Unit,
) {
    val maxSec = JhalakApi.MAX_SOUND_SEC
    var elapsed by remember { mutableIntStateOf(0) }
    var running by remember { mutableStateOf(true) }
    var askOverwrite by remember { mutableStateOf(false) }
    // Builds five (phase, base) pairs; only base sets a bar's resting alpha. For example, i=3
    // gives (3*37)%40 = 31, so base = 0.25 + 0.31 = 0.56.
    val bars = remember {
        mutableStateListOf<Pair<Float, Float>>().also { list ->
            repeat(5) { i ->
                val phase = i * 0.6f
                val base = 0.25f + ((i * 37) % 40) / 100f
                list += phase to base
            }
        }
    }
    // Incremented every 80 ms while running; it drives both the active bar index and the pulse of
    // that bar's alpha.
    var tick by remember { mutableIntStateOf(0) }

    // Wave animation tick.
    LaunchedEffect(running) {
        // Keyed on running, so the effect restarts whenever running flips; when it becomes false,
        // the loop ends at its next check.
        while (running) {
            delay(80)
            tick++
        }
    }
    // Counts whole seconds and stops at maxSec, so elapsed never exceeds the cap. running stays
    // true at the cap, so the bars keep animating.
    LaunchedEffect(running) {
        while (running && elapsed < maxSec) {
            delay(1000)
            elapsed++
        }
    }

    // Moves to the next bar every 12 ticks (about 960 ms): tick 30 gives 30/12 = 2, so bar 2 is
    // active. mod keeps the index in 0..4.
    val activeIdx = (tick / 12).mod(bars.size)

    Warm {
        VisPad(paddingValues = PaddingValues(16.dp), contentAlignment = Alignment.TopStart) {
            Column(verticalArrangement = Arrangement.spacedBy(16.dp)) {
                // Choosing yes resets elapsed to 0 and sets running; choosing no only hides the
                // card.
                if (askOverwrite) {
                    Card(containerColor = JhalakPalette.AmberSoft, contentPadding = PaddingValues(14.dp)) {
                        Text(
                            "⚠️ ${JhalakStrings.REC_OVERWRITE}",
                            color = JhalakPalette.Amber, fontSize = 14.sp, lineHeight = 20.sp,
                        )
                        Spacer(Modifier.height(10.dp))
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            Button(
                                label = JhalakStrings.REC_OVERWRITE_YES,
                                variant = ButtonVariant.Amber,
                                onClick = { askOverwrite = false; elapsed = 0; running = true },
                                modifier = Modifier.weight(1f),
                            )
                            Button(
                                label = JhalakStrings.REC_OVERWRITE_NO,
                                variant = ButtonVariant.Outline,
                                onClick = { askOverwrite = false },
                                modifier = Modifier.weight(1f),
                            )
                        }
                    }
                }

                // Steady green recording indicator (pulse lives on the button).
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Canvas(modifier = Modifier.size(12.dp).padding(end = 0.dp)) {
                        drawCircle(Color(0xFF22C55E))
                    }
                    Spacer(Modifier.width(8.dp))
                    Text(JhalakStrings.REC_LIVE, color = Color(0xFF22C55E), fontSize = 14.sp)
                }

                // Timer
                Text(
                    formatDuration(elapsed),
                    color = JhalakPalette.TealMid,
                    fontSize = 44.sp,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.fillMaxWidth(),
                    textAlign = TextAlign.Center,
                )
                Text(
                    "/ ${formatDuration(maxSec)} — ${JhalakStrings.REC_MAX_LABEL}",
                    color = JhalakPalette.Ink3,
                    fontSize = 12.sp,
                    modifier = Modifier.fillMaxWidth(),
                    textAlign = TextAlign.Center,
                )

                // Bars
                Row(
                    horizontalArrangement = Arrangement.spacedBy(5.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    modifier = Modifier.height(40.dp).fillMaxWidth(),
                ) {
                    // While recording, the active bar's alpha climbs from 0.6 toward 1 with
                    // tick%7: a remainder of 3 gives 0.6 + 3/7*0.4 ≈ 0.77. Every other bar uses
                    // its base.
                    bars.forEachIndexed { i, pair ->
                        val amp = if (i == activeIdx && running) 0.6f + ((tick % 7) / 7f) * (1f - 0.6f)
                        else pair.second
                        Box(
                            modifier = Modifier
                                .size(width = 6.dp, height = 40.dp)
                                .clip(RoundedCornerShape(4.dp))
                                .background(JhalakPalette.TealMid.copy(alpha = amp)),
                        )
                    }
                }

                Text(
                    JhalakStrings.REC_MAX_HINT,
                    color = JhalakPalette.Ink3,
                    fontSize = 11.sp,
                    fontStyle = androidx.compose.ui.text.font.FontStyle.Italic,
                )
                Row(
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Big primary control button with recording ring + pulse.
                    RecordButton(
                        running = running,
                        onStartStop = {
                            if (running) {
                                // Setting running false first cancels both loops, so elapsed is
                                // fixed before it is read into the draft.
                                running = false
                                // coerceAtLeast(1) ensures that stopping before the first second
                                // still yields a draft of 1 second.
                                onDraft(JhalakApi.simulateRecordedDraft(elapsed.coerceAtLeast(1)))
                            } else {
                                // Restarting resets the timer to zero before running flips, so the
                                // counting loop starts from zero.
                                elapsed = 0
                                running = true
                            }
                        },
                    )
                    Button(
                        label = JhalakStrings.REC_IMPORT,
                        icon = { Text("📁") },
                        variant = ButtonVariant.Ghost,
                        size = ButtonSize.Small,
                    )
                }
            }
        }
    }
}

@Composable
private fun TrimStep(
    source: SoundDraft,
    onCancel: () -> Unit,
    onSubmit: () -> Unit,
) {
    val max = JhalakApi.MAX_TRIM_SEC
    // Floored at 1 so the canvas never divides by a zero total when it converts seconds to pixels.
    val total = source.durationSec.coerceAtLeast(1)
    // Default selection = first MAX_TRIM_SEC of the clip (never more than max).
    var selStart by remember { mutableLongStateOf(0L) }
    // The end is min(max, total): if max is 60, a 90-second clip selects 0..60, and a 20-second
    // clip selects 0..20.
    var selEnd by remember { mutableLongStateOf(minOf(max, total).toLong()) }
    var preview by remember { mutableStateOf(false) }
    var pos by remember { mutableLongStateOf(0L) }
    val player = rememberAudioPlayer()

    // The same span feeds the badge and the cut text below, which shows total minus span.
    val span = selEnd - selStart

    // Keyed on preview: turning preview off cancels this coroutine, and turning it on loads the
    // clip and seeks to selStart converted to milliseconds.
    LaunchedEffect(preview) {
        if (!preview) return@LaunchedEffect
        player.load(source.url)
        player.seekTo(selStart * 1000L)
        player.play(looping = false)
        while (preview) {
            // posSec stays fractional for the end test, while pos keeps only whole seconds for
            // drawing the playhead.
            val posSec = player.positionMillis() / 1000f
            pos = posSec.toLong()
            // Floored at 1 so an empty selection still plays for one second: selStart 10 and
            // selEnd 10 give an end of 11.
            val span = (selEnd - selStart).coerceAtLeast(1).toFloat()
            val end = selStart + span
            // Stops at the selection end or when the player reports it has ended. Setting preview
            // false also restarts the effect, which then returns at once.
            if (posSec >= end || player.isEnded()) {
                preview = false
                player.stop()
                break
            }
            // poll at ~60ms
            delay(60)
        }
    }

    Warm {
        VisPad(
            paddingValues = PaddingValues(16.dp),
            contentAlignment = Alignment.TopStart,
            modifier = Modifier.fillMaxSize().padding(16.dp),
        ) {
            Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("✂️ ${JhalakStrings.TRIM_TITLE}", color = JhalakPalette.Ink, fontSize = 16.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                    Badge(
                        text = "${JhalakStrings.TRIM_SELECTED} ${formatDuration(span)}",
                        textColor = JhalakPalette.TealDeep,
                        background = JhalakPalette.PanelSoft,
                    )
                }
                Text(
                    JhalakStrings.formatLimitOfRecording(formatDuration(total), formatDuration(max)),
                    color = JhalakPalette.Ink3, fontSize = 12.sp,
                )

                val startSec = selStart
                val endSec = selEnd
                Box(Modifier.height(120.dp).clip(RoundedCornerShape(16.dp)).border(1.dp, JhalakPalette.Line, RoundedCornerShape(16.dp))) {
                    // Waveform with the selected range, both trim handles and the playback position.
                    Canvas(
                        modifier = Modifier.fillMaxSize().background(JhalakPalette.Panel),
                    ) {
                        // An empty waveform falls back to 64 flat bars at 0.3, so the canvas still
                        // has something to draw.
                        val bars = source.waveform.ifEmpty { List(64) { 0.3f } }
                        val barW = size.width / bars.size
                        val totalF = total.toFloat()
                        // Converts seconds to pixels: a start of 15 in a 60-second clip on a
                        // 600-px canvas gives 150 px.
                        val sStart = startSec / totalF * size.width
                        val sEnd = endSec / totalF * size.width

                        // The tint is at least 2 px wide, so a zero-length selection stays
                        // visible.
                        drawRoundRect(
                            Jx.accent.copy(alpha = 0.16f),
                            topLeft = Offset(sStart, 0f),
                            size = Size((sEnd - sStart).coerceAtLeast(2f), size.height),
                            cornerRadius = CornerRadius(8f, 8f),
                        )

                        bars.forEachIndexed { i, f ->
                            val h = (f.coerceIn(0f, 1f) * size.height * 0.85f).coerceAtLeast(2f)
                            val x = i * barW
                            // A bar is highlighted when its centre falls inside the selected pixel
                            // range.
                            val active = x + barW / 2 in sStart..sEnd
                            val color = if (active) Jx.accent else Color.White.copy(alpha = 0.25f)
                            drawRoundRect(color, topLeft = Offset(x + barW * 0.2f, (size.height - h) / 2), size = Size(barW * 0.6f, h), cornerRadius = CornerRadius(2f, 2f))
                        }

                        // Both trim handles + grips.
                        listOf(sStart, sEnd).forEach { hx ->
                            drawRoundRect(
                                Color.White,
                                topLeft = Offset(hx - 3f, 0f), size = Size(6f, size.height),
                                cornerRadius = CornerRadius(3f, 3f),
                            )
                            drawCircle(Color.White, radius = 9f, center = Offset(hx, size.height / 2))
                        }

                        // Draws a 2-px playhead centred on pos seconds; at pos 0 it sits on the
                        // left edge.
                        if (pos >= 0L) {
                            val x = pos / totalF * size.width
                            drawRect(Color(0xFFFFD166), topLeft = Offset(x - 1f, 0f), size = Size(2f, size.height))
                        }
                    }
                }

                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text("0:00", color = JhalakPalette.Ink3, fontSize = 11.sp)
                    Text(formatDuration(total), color = JhalakPalette.Ink3, fontSize = 11.sp)
                }

                Card(containerColor = JhalakPalette.Panel) {
                    // Shows the seconds outside the selection: a 90-second clip with a 60-second
                    // span reports 30.
                    Text("${JhalakStrings.TRIM_CUT_INFO} ${formatDuration(total - span)}", color = JhalakPalette.Ink2, fontSize = 11.sp)
                }

                Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    // Stopping resets pos and stops the player directly, because the preview loop
                    // is only cancelled and does not run its own stop branch.
                    Button(
                        label = if (preview) JhalakStrings.TRIM_STOP else JhalakStrings.TRIM_PREVIEW,
                        variant = ButtonVariant.Outline,
                        size = ButtonSize.Small,
                        onClick = {
                            preview = !preview
                            if (!preview) { pos = 0L; player.stop() }
                        },
                    )
                    // Submits without reading the selection; the route only switches to the submit
                    // card.
                    Button(
                        label = JhalakStrings.SAVE_AND_SUBMIT,
                        variant = ButtonVariant.Accent,
                        size = ButtonSize.Small,
                        onClick = onSubmit,
                    )
                }
            }
        }
    }
}
