/*
 * Detects vault voice-attachment JSON envelopes in message bodies and renders them as a playable
 * chat bubble. parseVoiceAttach accepts only the voice shape, and isUnsupportedEnvelope flags
 * other vault or attach envelopes so they can be labelled instead. AudioBubble keeps per-fileId
 * state: a download effect copies the file into the app cache and sets localPath, which enables
 * the play button. A click creates or toggles a MediaPlayer, a polling effect copies its position
 * into elapsedMs while playing, and a dispose effect releases the player when the bubble leaves
 * composition or fileId changes.
 */
package com.telriRen.gov.np.ui.components

import android.media.MediaPlayer
import android.util.Log
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telriRen.gov.np.core.Api
import com.telriRen.gov.np.core.l10n
import com.telriRen.gov.np.ui.theme.Tokens
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONObject

/** Bodies longer than this are never treated as an inline envelope. */
const val MAX_ENVELOPE_CHARS = 4096

/**
 * Parse a vault voice-attach envelope from an inline body. Returns null for anything that isn't
 * the flat `{kind:"vault", attach_kind:"voice", file_id, duration_ms?}` JSON shape.
 */
fun parseVoiceAttach(body: String): VoiceAttachment? {
    // The length check runs on the raw body before trimming, so whitespace padding counts toward
    // the limit.
    if (body.length > MAX_ENVELOPE_CHARS) return null
    val trimmed = body.trim()
    if (!trimmed.startsWith("{")) return null
    return try {
        val obj = JSONObject(trimmed)
        // optString yields an empty string for a missing key, so an envelope without kind or
        // attach_kind fails here.
        if (obj.optString("kind") != "vault") return null
        if (obj.optString("attach_kind") != "voice") return null
        val fileId = obj.optString("file_id")
        // A missing or empty file_id rejects the envelope, since there would be nothing to
        // download.
        if (fileId.isEmpty()) return null
        // duration_ms stays null only when the key is absent; a present but non-numeric value
        // becomes 0 through optInt. Example:
        // {"kind":"vault","attach_kind":"voice","file_id":"abc"} gives VoiceAttachment("abc",
        // null).
        val durationMs = if (obj.has("duration_ms")) obj.optInt("duration_ms") else null
        VoiceAttachment(fileId = fileId, durationMs = durationMs)
    } catch (_: Exception) { null }
}

/**
 * True when the body is a JSON envelope with `kind` `vault` or an `attach_kind` key that is NOT a
 * voice attach, so it can be labelled instead of rendered as raw JSON.
 */
fun isUnsupportedEnvelope(body: String): Boolean {
    if (body.length > MAX_ENVELOPE_CHARS) return false
    val trimmed = body.trim()
    // Unlike parseVoiceAttach, this also requires a closing brace before attempting to parse.
    if (!trimmed.startsWith("{") || !trimmed.endsWith("}")) return false
    return try {
        val obj = JSONObject(trimmed)
        // Any attach_kind key counts, even without kind vault.
        val isVault = obj.optString("kind") == "vault" || obj.has("attach_kind")
        // Example: {"attach_kind":"voice","file_id":"x"} has no vault kind, so parseVoiceAttach
        // returns null and the body is flagged as unsupported (true).
        isVault && parseVoiceAttach(trimmed) == null
    } catch (_: Exception) { false }
}

/**
 * Play a vault-hosted voice note. The file is downloaded once via {@link Api#vaultDownloadStream}
 * into the app cache and played with {@link MediaPlayer}. {@code encrypted} only renders a glyph;
 * {@code durationMs} is the envelope's declared length when present.
 */
@Composable
fun AudioBubble(fileId: String, durationMs: Int?, outgoing: Boolean, encrypted: Boolean) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // All five states are keyed on fileId, so a different file starts from a blank state.
    val localPath = remember(fileId) { mutableStateOf<String?>(null) }
    val loadError = remember(fileId) { mutableStateOf<String?>(null) }
    val isPlaying = remember(fileId) { mutableStateOf(false) }
    val elapsedMs = remember(fileId) { mutableStateOf(0) }
    val playerRef = remember(fileId) { mutableStateOf<MediaPlayer?>(null) }

    // Download the file once into the app cache so MediaPlayer can play it from a local path.
    LaunchedEffect(fileId) {
        // Skips the download when this composition already has a path for the file.
        if (localPath.value != null) return@LaunchedEffect
        // The job runs in the composition's scope rather than the effect's, so a fileId change
        // does not cancel it.
        scope.launch {
            try {
                // Replaces every character outside letters, digits, underscore and hyphen, so
                // "a/b.c" becomes "a_b_c" and cannot escape the cache directory.
                val safe = fileId.replace(Regex("[^A-Za-z0-9_-]"), "_")
                val dest = File(context.cacheDir, "voice-$safe.bin")
                // A cached non-empty file is reused across bubbles; a zero-length file is fetched
                // again.
                if (!dest.exists() || dest.length() == 0L) {
                    try {
                        Api.vaultDownloadStream(fileId) { stream ->
                            FileOutputStream(dest).use { out -> stream.copyTo(out) }
                        }
                    } catch (e: Exception) {
                        // Removes a partial copy so a later attempt does not reuse it as a
                        // complete cached file.
                        dest.delete()
                        throw e
                    }
                }
                // Setting the path enables the play button.
                localPath.value = dest.absolutePath
            } catch (e: Exception) {
                // Falls back to a fixed text when the exception has no message.
                loadError.value = e.message ?: "load failed"
                Log.w("AudioBubble", "load $fileId: ${e.message}")
            }
        }
    }

    // Poll the playback position while playing.
    LaunchedEffect(isPlaying.value) {
        while (isPlaying.value) {
            // Updates the position every 250 ms, which sets how coarse the elapsed display is.
            playerRef.value?.let { elapsedMs.value = it.currentPosition }
            delay(250)
        }
    }

    DisposableEffect(fileId) {
        // Releasing on dispose frees the native player when the bubble leaves composition or
        // fileId changes.
        onDispose {
            try { playerRef.value?.release() } catch (_: Exception) {}
            playerRef.value = null
        }
    }

    val fg = if (outgoing) Color.White else Tokens.text
    val fgDim = if (outgoing) Color.White.copy(alpha = 0.82f) else Tokens.text2

    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        if (outgoing) Spacer(Modifier.weight(0.2f))
        Row(
            modifier = Modifier
                .widthIn(min = 200.dp, max = 280.dp)
                .clip(RoundedCornerShape(12.dp))
                .background(if (outgoing) Tokens.info else Tokens.bgTile)
                .padding(horizontal = 10.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Play / pause button.
            Box(
                modifier = Modifier
                    .size(36.dp)
                    .clip(RoundedCornerShape(18.dp))
                    .background(if (outgoing) Color.White.copy(alpha = 0.16f) else Tokens.info.copy(alpha = 0.10f))
                    .clickable(enabled = localPath.value != null) {
                        val path = localPath.value ?: return@clickable
                        val existing = playerRef.value
                        // A player that already exists is reused; after completion, start() plays
                        // it again from the beginning.
                        if (existing != null) {
                            if (existing.isPlaying) { existing.pause(); isPlaying.value = false }
                            else { existing.start(); isPlaying.value = true }
                        } else {
                            // created is assigned before setDataSource so that the catch block can
                            // release a player that failed partway through setup.
                            var created: MediaPlayer? = null
                            try {
                                val mp = MediaPlayer()
                                created = mp
                                mp.setDataSource(path)
                                // Completion resets the flag and position, so the label switches
                                // back to the total duration.
                                mp.setOnCompletionListener { isPlaying.value = false; elapsedMs.value = 0 }
                                // prepare() runs synchronously inside the click handler.
                                mp.prepare()
                                mp.start()
                                // The player is stored only after it has started, so a failed
                                // setup leaves playerRef null and a later click retries.
                                playerRef.value = mp
                                isPlaying.value = true
                            } catch (e: Exception) {
                                try { created?.release() } catch (_: Exception) {}
                                loadError.value = "Couldn't play: ${e.message}"
                            }
                        }
                    },
                contentAlignment = Alignment.Center
            ) {
                Icon(
                    imageVector = if (isPlaying.value) Icons.Filled.Pause else Icons.Filled.PlayArrow,
                    contentDescription = l10n(if (isPlaying.value) "Pause" else "Play"),
                    tint = if (outgoing) Color.White else Tokens.info
                )
            }
            Spacer(Modifier.width(10.dp))
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                Text(text = l10n("Voice note"), color = fg, fontSize = 13.sp, fontWeight = FontWeight.Medium)
                // The envelope duration takes priority, then the player's duration once a player
                // exists, and otherwise 0.
                val totalMs = durationMs ?: playerRef.value?.duration ?: 0
                // Shows elapsed time while playing and total time otherwise; when the total is 0,
                // a dash placeholder appears even during playback.
                Text(
                    text = if (totalMs > 0) fmtDuration(if (isPlaying.value) elapsedMs.value else totalMs) else "—:—",
                    color = fgDim, fontSize = 11.sp
                )
                loadError.value?.let { msg -> Text(text = msg, color = Tokens.danger, fontSize = 10.sp) }
            }
            // The flag only adds a marker glyph and does not affect loading or playback.
            if (encrypted) {
                Spacer(Modifier.width(4.dp))
                Text(text = "\uD83D\uDD10", color = Color.White.copy(alpha = 0.75f), fontSize = 10.sp)
            }
        }
        if (!outgoing) Spacer(Modifier.weight(0.2f))
    }
}

/**
 * Formats milliseconds as minutes and zero-padded seconds, so 75500 gives 75 s, which is "1:15";
 * negative input clamps to "0:00".
 */
private fun fmtDuration(ms: Int): String {
    val s = (ms / 1000).coerceAtLeast(0)
    val m = s / 60
    val r = s % 60
    return "%d:%02d".format(m, r)
}
