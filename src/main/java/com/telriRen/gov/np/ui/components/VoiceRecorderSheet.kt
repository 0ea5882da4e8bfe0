/*
 * Shows a bottom sheet that records a mono AAC voice note into the app cache, plays it back, and
 * hands the file to a suspend send callback supplied by the caller. A single Phase value decides
 * which controls render. startRecording moves from Idle to Recording. stopRecording is reached
 * from the stop button or from the timer effect at the cap, and it moves to Preview or back to
 * Idle. Send moves to Sending. The recorder, player and output file live in remembered state that
 * the local functions share, and cleanup releases them, deleting the file only when asked. The
 * microphone permission is checked before recording and is requested through an activity-result
 * launcher when it is missing.
 */
package com.telriRen.gov.np.ui.components

import android.Manifest
import android.content.pm.PackageManager
import android.media.MediaPlayer
import android.media.MediaRecorder
import android.os.Build
import android.util.Log
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import com.telriRen.gov.np.ui.theme.Tokens
import java.io.File
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * On-device voice-note recorder + preview + send.
 *
 * Phases: Idle (tap mic) -> Recording (live timer, tap to stop, max 5 min)
 * -> Preview (play back, re-record / discard / send) -> Sending -> dismiss.
 *
 * Records AAC in an MPEG-4 container (`.m4a`) with the platform [MediaRecorder];
 * the preview plays through [MediaPlayer].
 *
 * [onSend] receives the finished `.m4a` [File], its duration in milliseconds,
 * and the MIME type. The temp file is deleted on dismiss and discard; after a
 * successful send it is kept.
 */

private const val MAX_SECONDS = 300 // 5 minutes

/**
 * Exactly one phase is current at a time. The timer effect is keyed on this value, so each change
 * restarts or ends that effect.
 */
private enum class Phase { Idle, Recording, Preview, Sending }

@Composable
fun VoiceRecorderSheet(
    onSend: suspend (file: File, durationMs: Int, mimeType: String) -> Unit,
    onDismiss: () -> Unit,
) {
    val context = LocalContext.current
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    val scope = rememberCoroutineScope()

    var phase by remember { mutableStateOf(Phase.Idle) }
    var elapsedSec by remember { mutableStateOf(0) }
    var errorMsg: String? by remember { mutableStateOf(null) }

    // Non-null only after a recorder has started successfully and before stopRecording or cleanup
    // clears it.
    var recorder: MediaRecorder? by remember { mutableStateOf(null) }
    // Assigned before the recorder is configured, so it is already set if starting then fails.
    // cleanup(deleteFile = true) deletes the file and clears this value.
    var outFile: File? by remember { mutableStateOf(null) }
    var player: MediaPlayer? by remember { mutableStateOf(null) }
    var playing by remember { mutableStateOf(false) }
    // The timer derives elapsed seconds from this timestamp instead of counting loop ticks, so
    // late or skipped ticks do not make the count drift.
    var startedAtMs by remember { mutableStateOf(0L) }

    // Each release step has its own try, so a throwing stop() or release() does not skip the steps
    // after it. Because the fields are nulled, repeat calls find nothing left to stop or release.
    fun cleanup(deleteFile: Boolean) {
        try { recorder?.stop() } catch (_: Exception) {}
        try { recorder?.release() } catch (_: Exception) {}
        recorder = null
        try { player?.release() } catch (_: Exception) {}
        player = null
        if (deleteFile) {
            try { outFile?.delete() } catch (_: Exception) {}
            outFile = null
        }
        playing = false
    }

    // Calls are made in the order MediaRecorder requires: source, then format, then encoder
    // settings and output path, then prepare and start. If any of them throws, the message is
    // shown, the recorder is released, and the phase is left unchanged.
    fun startRecording() {
        errorMsg = null
        val file = File(context.cacheDir, "voice-${System.currentTimeMillis()}.m4a")
        outFile = file
        // The constructor that takes a Context exists from API 31 (S). Older devices use the
        // deprecated no-argument constructor.
        val r = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) MediaRecorder(context) else @Suppress("DEPRECATION") MediaRecorder()
        try {
            r.setAudioSource(MediaRecorder.AudioSource.MIC)
            r.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            r.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            // Mono at 44.1 kHz and 64 kbps.
            r.setAudioChannels(1)
            r.setAudioSamplingRate(44100)
            r.setAudioEncodingBitRate(64_000)
            r.setOutputFile(file.absolutePath)
            r.prepare()
            r.start()
            // The recorder is stored only after start() succeeds, so a failed attempt never leaves
            // a half-built recorder in state.
            recorder = r
            startedAtMs = System.currentTimeMillis()
            elapsedSec = 0
            phase = Phase.Recording
        } catch (e: Exception) {
            errorMsg = "Couldn't start — ${e.message}"
            try { r.release() } catch (_: Exception) {}
            recorder = null
        }
    }

    // After a successful stop, a MediaPlayer is opened on the file for preview. If preparing the
    // player fails, the sheet still enters Preview with player null, and tapping play then does
    // nothing. elapsedSec is not reset, so Preview shows the length the timer last reached.
    fun stopRecording() {
        // stop() can throw if almost nothing was recorded; the recorder is still released, and the
        // unusable file is dropped with a return to Idle.
        val stopped = try { recorder?.stop(); true } catch (_: Exception) { false }
        try { recorder?.release() } catch (_: Exception) {}
        recorder = null
        if (!stopped) {
            // The recorder is already null at this point, so this call mainly deletes the partial
            // file.
            cleanup(deleteFile = true)
            errorMsg = "Recording too short — try again"
            elapsedSec = 0
            phase = Phase.Idle
            return
        }
        // Prepare the preview player.
        val out = outFile
        if (out != null) {
            val mp = MediaPlayer()
            try {
                mp.setDataSource(out.absolutePath)
                // Resets the icon to Play when playback ends. Calling start() again after
                // completion plays from the beginning.
                mp.setOnCompletionListener { playing = false }
                mp.prepare()
                player = mp
            } catch (e: Exception) {
                mp.release()
                Log.w("VoiceRec", "preview player init failed: ${e.message}")
            }
        }
        phase = Phase.Preview
    }

    // Live timer + auto-stop at the cap while recording.
    LaunchedEffect(phase) {
        if (phase != Phase.Recording) return@LaunchedEffect
        while (phase == Phase.Recording) {
            val elapsed = ((System.currentTimeMillis() - startedAtMs) / 1000).toInt()
            elapsedSec = elapsed
            if (elapsed >= MAX_SECONDS) {
                stopRecording()
                break
            }
            // Polling every 250 ms keeps the shown second at most about a quarter second behind.
            delay(250)
        }
    }

    // Recording starts only if the user grants the permission. A denial shows an error and stays
    // in Idle.
    val micLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted ->
        if (granted) {
            startRecording()
        } else {
            errorMsg = "Microphone permission denied"
        }
    }

    // Skips the system dialog when the permission is already held.
    fun requestAndStart() {
        val granted = ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) ==
            PackageManager.PERMISSION_GRANTED
        if (granted) startRecording()
        else micLauncher.launch(Manifest.permission.RECORD_AUDIO)
    }

    // Used for swipe or scrim dismissal. It deletes the recording before telling the caller.
    val onDismissWrapped: () -> Unit = {
        cleanup(deleteFile = true)
        onDismiss()
    }

    ModalBottomSheet(onDismissRequest = onDismissWrapped, sheetState = sheetState) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 24.dp, vertical = 16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text("Voice note", color = Tokens.text, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.height(16.dp))

            // The error shows above whichever phase is current. Only startRecording clears it.
            errorMsg?.let {
                Text(it, color = Tokens.danger, fontSize = 12.5.sp)
                Spacer(Modifier.height(10.dp))
            }

            when (phase) {
                Phase.Idle -> {
                    Box(
                        modifier = Modifier.size(92.dp).clip(CircleShape)
                            .background(Tokens.info)
                            .clickable { requestAndStart() },
                        contentAlignment = Alignment.Center,
                    ) { Icon(Icons.Filled.Mic, "Record", Modifier.size(36.dp), Color.White) }
                    Spacer(Modifier.height(10.dp))
                    Text("Tap the mic to start recording.", color = Tokens.text2, fontSize = 12.5.sp)
                }

                Phase.Recording -> {
                    Box(
                        modifier = Modifier.size(92.dp).clip(CircleShape)
                            .background(Tokens.danger)
                            .clickable { stopRecording() },
                        contentAlignment = Alignment.Center,
                    ) { Icon(Icons.Filled.Stop, "Stop", Modifier.size(36.dp), Color.White) }
                    Spacer(Modifier.height(10.dp))
                    // Example: elapsedSec = 75 renders "1:15 / 5:00".
                    Text(
                        "%d:%02d / %d:%02d".format(elapsedSec / 60, elapsedSec % 60, MAX_SECONDS / 60, MAX_SECONDS % 60),
                        color = Tokens.text2, fontSize = 16.sp, fontWeight = FontWeight.Medium,
                    )
                    Text("Recording… tap to stop.", color = Tokens.text2, fontSize = 12.sp)
                }

                Phase.Preview -> {
                    Box(
                        modifier = Modifier.size(76.dp).clip(CircleShape)
                            .background(Tokens.info)
                            .clickable { togglePlay(player) { playing = it } },
                        contentAlignment = Alignment.Center,
                    ) {
                        Icon(
                            if (playing) Icons.Filled.Pause else Icons.Filled.PlayArrow,
                            if (playing) "Pause" else "Play",
                            Modifier.size(34.dp), Color.White,
                        )
                    }
                    Spacer(Modifier.height(8.dp))
                    Text(
                        "%d:%02d".format(elapsedSec / 60, elapsedSec % 60),
                        color = Tokens.text, fontSize = 18.sp, fontWeight = FontWeight.Medium,
                    )
                    Spacer(Modifier.height(16.dp))
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // Deletes the current take and returns to Idle. A new recording starts
                        // only on the next mic tap.
                        SheetButton("Re-record") {
                            cleanup(deleteFile = true)
                            phase = Phase.Idle
                            elapsedSec = 0
                        }
                        // Calls onDismiss directly after its own cleanup, so the sheet's dismiss
                        // wrapper is not involved.
                        SheetButton("Discard") {
                            cleanup(deleteFile = true)
                            onDismiss()
                        }
                        SheetButton("Send", primary = true) {
                            // With no file, the tap is ignored and the phase stays Preview.
                            val f = outFile ?: return@SheetButton
                            phase = Phase.Sending
                            scope.launch {
                                // The duration comes from whole elapsed seconds and has a floor of
                                // one second. For example, 0 s gives 1000 ms and 42 s gives 42000
                                // ms.
                                val dur = (elapsedSec * 1000).coerceAtLeast(1000)
                                try {
                                    onSend(f, dur, "audio/mp4")
                                } catch (e: Exception) {
                                    errorMsg = "Send failed — ${e.message}"
                                    phase = Phase.Preview
                                    return@launch
                                }
                                // Releases the recorder and player but leaves the file for the
                                // caller that received it.
                                cleanup(deleteFile = false) // the sent file is kept
                                onDismiss()
                            }
                        }
                    }
                }

                Phase.Sending -> {
                    Text("Sending…", color = Tokens.text2, fontSize = 13.sp)
                }
            }
            Spacer(Modifier.height(12.dp))
        }
    }

    // Safety net: if the sheet is torn down some other way, free the recorder and player.
    DisposableEffect(Unit) { onDispose { cleanup(deleteFile = false) } }
}

/**
 * Flips between pause and start based on the player's own isPlaying state, then reports the new
 * state so the icon follows it.
 */
private fun togglePlay(p: MediaPlayer?, setPlaying: (Boolean) -> Unit) {
    if (p == null) return
    if (p.isPlaying) { p.pause(); setPlaying(false) } else { p.start(); setPlaying(true) }
}

/**
 * Renders a rounded, clickable label. primary switches between a filled background with white bold
 * text and a transparent background with a thin border.
 */
@Composable
private fun SheetButton(label: String, primary: Boolean = false, onClick: () -> Unit) {
    Box(
        modifier = Modifier
            .clip(RoundedCornerShape(9.dp))
            .background(if (primary) Tokens.info else Color.Transparent)
            // Secondary buttons get a hairline border; primary is solid.
            .border(
                width = if (primary) 0.dp else 0.5.dp,
                color = if (primary) Color.Transparent else Tokens.border,
                shape = RoundedCornerShape(9.dp),
            )
            .clickable { onClick() }
            .padding(horizontal = 16.dp, vertical = 10.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            label,
            color = if (primary) Color.White else Tokens.text,
            fontSize = 13.sp,
            fontWeight = if (primary) FontWeight.SemiBold else FontWeight.Normal,
        )
    }
}
