/*
 * Draws the secure-chat pieces that sit around message bubbles: a security status strip, notice
 * lines for system and placeholder messages, attachment bodies, a shared-location card, and a bar
 * shown in place of the composer. Nc2Attachment fetches image and audio attachments through
 * Nc2.fetchAttachment in an effect keyed on the attachment id. It then either decodes the returned
 * file into a bitmap on the IO dispatcher or passes it to the private Nc2AudioPlayer. Its local
 * state is remembered per attachment id, so a new id resets the fetched file, the failure flag and
 * the decoded bitmap. File names shown on plain file cards go through cleanName first.
 */
package com.telriRen.gov.np.ui.screens

import android.content.Context
import android.content.Intent
import android.media.MediaPlayer
import android.net.Uri
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.GppBad
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.LockOpen
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.VerifiedUser
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telriRen.gov.np.core.nc2.Attachment
import com.telriRen.gov.np.core.nc2.Location
import com.telriRen.gov.np.core.nc2app.Nc2
import com.telriRen.gov.np.core.nc2app.Nc2Msg
import com.telriRen.gov.np.core.nc2app.Nc2PeerState
import com.telriRen.gov.np.ui.components.UnsupportedMessageText
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File
import java.util.Locale

/** Thin security status strip under the header. Tapping it calls [onClick]
 *  when messaging is active, otherwise [onSetup]. */
@Composable
fun Nc2HeaderStrip(
    phase: Nc2.Phase,
    state: Nc2PeerState?,
    onClick: () -> Unit,
    onSetup: () -> Unit,
    background: Color = Nc2Palette.paper,
    rule: Color = Nc2Palette.rule,
) {
    // The branches are checked in order and the first match wins. For example, an Active peer with
    // both paused and verified set to true shows the red paused warning, not Verified. Both setup
    // phases show the amber prompt whatever the peer state is.
    val (icon, text, tint) = when {
        phase == Nc2.Phase.NeedsGenesis || phase == Nc2.Phase.NeedsLink ->
            Triple(Icons.Filled.LockOpen, "Set up secure messaging on this phone", Nc2Palette.amber)
        // Any phase other than the two setup phases and Active returns before anything is drawn,
        // so neither the strip nor the divider appears. A null state fails every safe-call
        // comparison below, because null == true and null == false are both false, so it ends at
        // plain Encrypted.
        phase != Nc2.Phase.Active -> return
        state?.paused == true ->
            Triple(Icons.Filled.Warning, "Security key changed — messages paused", Nc2Palette.red)
        state?.keyChanged == true ->
            Triple(Icons.Filled.Warning, "Security key changed — verify", Nc2Palette.amber)
        state?.verified == true ->
            Triple(Icons.Filled.VerifiedUser, "Verified", Nc2Palette.green)
        state?.newSetup == true ->
            Triple(Icons.Filled.Lock, "New security setup — verify", Nc2Palette.amber)
        // Only an explicit false shows the waiting text; a true or null hasDl goes on to the else
        // branch.
        state?.hasDl == false ->
            Triple(Icons.Filled.Lock, "Encrypted · waiting for their app update", Nc2Palette.muted)
        else ->
            Triple(Icons.Filled.Lock, "Encrypted", Nc2Palette.green)
    }
    // Only the setup phases and Active reach this point, so this click handler sends Active to
    // onClick and both setup phases to onSetup.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(background)
            .clickable { if (phase == Nc2.Phase.Active) onClick() else onSetup() }
            .padding(horizontal = 16.dp, vertical = 7.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            imageVector = icon,
            contentDescription = null,
            tint = tint,
            modifier = Modifier.size(14.dp),
        )
        Spacer(Modifier.width(6.dp))
        // weight(1f) gives the text all the remaining width, which keeps the chevron pinned to the
        // right edge even when the text is short.
        Text(
            text = text,
            color = tint,
            fontSize = 12.5.sp,
            fontWeight = FontWeight.Medium,
            modifier = Modifier.weight(1f),
        )
        Icon(
            imageVector = Icons.Filled.ChevronRight,
            contentDescription = null,
            tint = Nc2Palette.faint,
            modifier = Modifier.size(16.dp),
        )
    }
    // The divider is emitted as a sibling of the Row rather than inside it, so the caller's layout
    // decides where it sits; a Column places it directly under the strip.
    HorizontalDivider(thickness = 0.5.dp, color = rule)
}

/** A small line for kinds that aren't a normal text bubble: system and
 *  placeholder. [onDark] switches to the dark-background colours. */
@Composable
fun Nc2NoticeItem(
    m: Nc2Msg,
    onAskDevices: () -> Unit,
    onDark: Boolean = false,
) {
    // Text messages produce no output here; only the System and Placeholder kinds draw anything.
    when (m.kind) {
        Nc2Msg.Kind.System -> {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 4.dp),
                contentAlignment = Alignment.Center,
            ) {
                // The Amber level overrides onDark, so amber system text keeps the same colour on
                // either background; every other level uses the tone that matches the background.
                Text(
                    text = m.text,
                    color = if (m.level == Nc2Msg.Level.Amber) Nc2Palette.amber
                        else if (onDark) Color(0xFFB1AEA6) else Nc2Palette.muted,
                    fontSize = 12.sp,
                    textAlign = TextAlign.Center,
                    modifier = Modifier
                        .clip(RoundedCornerShape(8.dp))
                        .background(if (onDark) Color(0xFF1B1F1C) else Color(0xFFF1EEE6))
                        .padding(horizontal = 10.dp, vertical = 5.dp),
                )
            }
        }
        Nc2Msg.Kind.Placeholder -> {
            // Red and Amber levels get their paired foreground and background colours, and any
            // other level falls back to muted text on grey.
            val (fg, bg) = when (m.level) {
                Nc2Msg.Level.Red -> Nc2Palette.red to Nc2Palette.redBg
                Nc2Msg.Level.Amber -> Nc2Palette.amber to Nc2Palette.amberBg
                else -> Nc2Palette.muted to Nc2Palette.greyBg
            }
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 12.dp, vertical = 2.dp),
                horizontalArrangement = if (m.outgoing) Arrangement.End else Arrangement.Start,
                verticalAlignment = Alignment.Top,
            ) {
                Column(
                    modifier = Modifier
                        .widthIn(max = 290.dp)
                        .clip(RoundedCornerShape(12.dp))
                        .background(bg)
                        .padding(horizontal = 12.dp, vertical = 8.dp),
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // The GppBad icon appears only for the Red level; every other level shows
                        // the lock.
                        Icon(
                            imageVector = if (m.level == Nc2Msg.Level.Red) Icons.Filled.GppBad else Icons.Filled.Lock,
                            contentDescription = null,
                            tint = fg,
                            modifier = Modifier.size(13.dp),
                        )
                        Spacer(Modifier.width(6.dp))
                        Text(m.text, color = fg, fontSize = 13.sp, fontStyle = FontStyle.Italic)
                    }
                    // Only the BEFORE_HF code adds the tappable line that calls onAskDevices;
                    // placeholders with any other code show just their text.
                    if (m.code == "BEFORE_HF") {
                        Text(
                            text = "Ask my other devices",
                            color = fg,
                            fontSize = 12.sp,
                            fontWeight = FontWeight.Bold,
                            modifier = Modifier
                                .padding(top = 4.dp)
                                .clickable { onAskDevices() },
                        )
                    }
                }
            }
        }
        Nc2Msg.Kind.Text -> Unit
    }
}

/** Attachment bubble body: image preview, voice-note player, or a file
 *  card. Nc2.fetchAttachment yields the decrypted local file that the
 *  preview and player read. */
@Composable
fun Nc2Attachment(
    a: Attachment,
    onDark: Boolean,
    color: Color = if (onDark) Nc2Palette.paper else Nc2Palette.ink,
) {
    val fid = a.fid
    // Both values are remembered with fid as the key, so moving to another attachment resets them
    // to null and false instead of showing the previous file or error.
    var file by remember(fid) { mutableStateOf<File?>(null) }
    var failed by remember(fid) { mutableStateOf(false) }
    // Only these three exact MIME strings count as images. Any other type that is not audio, such
    // as image/gif, falls through to the plain file card.
    val isImage = a.mime == "image/jpeg" || a.mime == "image/png" || a.mime == "image/webp"
    val isAudio = a.mime.startsWith("audio/")

    // Only inline media (photos, voice notes) is fetched and decrypted up front.
    LaunchedEffect(fid) {
        // Attachments that are neither images nor audio are never fetched, so file stays null and
        // their card is built from name and size alone. The effect restarts whenever fid changes.
        if (isImage || isAudio) {
            try { file = Nc2.fetchAttachment(a) } catch (_: Throwable) { failed = true }
        }
    }
    // A failed fetch replaces the whole body with this message, for images and audio alike.
    if (failed) {
        Text(
            text = "This file was changed or is incomplete",
            color = color,
            fontSize = 12.sp,
            fontStyle = FontStyle.Italic,
        )
        return
    }

    when {
        isImage -> {
            var bitmap by remember(fid) { mutableStateOf<ImageBitmap?>(null) }
            var undecodable by remember(fid) { mutableStateOf(false) }
            // Keyed on file, this effect runs once with file still null and returns at once, then
            // runs again when the fetch stores a file and decoding can start.
            LaunchedEffect(file) {
                val f = file ?: return@LaunchedEffect
                bitmap = withContext(Dispatchers.IO) { loadAttachmentBitmap(f) }
                // loadAttachmentBitmap returns null for data it can't decode, which switches to the
                // unsupported-message text instead of leaving the placeholder showing forever.
                if (bitmap == null) undecodable = true
            }
            // The state is copied into a local val because a delegated property cannot be
            // smart-cast to non-null.
            val bmp = bitmap
            if (bmp != null) {
                // Fit-scale so the whole photo shows instead of a crop.
                Image(
                    bitmap = bmp,
                    contentDescription = "Photo",
                    modifier = Modifier
                        .widthIn(max = 260.dp)
                        .heightIn(max = 320.dp),
                    contentScale = ContentScale.Fit,
                )
            } else if (undecodable) {
                UnsupportedMessageText(color = color)
            } else {
                // This fixed-size placeholder stays on screen while the fetch or the decode is
                // still pending.
                Box(
                    modifier = Modifier
                        .size(200.dp, 150.dp)
                        .background(Nc2Palette.greyBg),
                    contentAlignment = Alignment.Center,
                ) {
                    Text("Decrypting photo…", color = Nc2Palette.muted, fontSize = 12.sp)
                }
            }
        }
        // The player is given the file even while it is still null, and it shows its decrypting
        // label until the file arrives.
        isAudio -> Nc2AudioPlayer(file, a.durMs, color)
        else -> Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(
                imageVector = Icons.Filled.Description,
                contentDescription = null,
                tint = color,
                modifier = Modifier.size(20.dp),
            )
            Spacer(Modifier.width(8.dp))
            Column {
                Text(a.name.cleanName(), color = color, fontSize = 13.sp, fontWeight = FontWeight.Medium)
                // Integer division truncates the size, so a 1,500-byte file shows 1 KB and
                // anything under 1,024 bytes shows 0 KB.
                Text("${a.size / 1024} KB", color = color.copy(alpha = 0.7f), fontSize = 11.sp)
            }
        }
    }
}

/**
 * Plays a decrypted voice note with a single play/pause toggle. The MediaPlayer is created on the
 * first tap, reused for later taps, and released when file changes or the composable leaves
 * composition.
 */
@Composable
private fun Nc2AudioPlayer(file: File?, durMs: Long, color: Color) {
    var player by remember { mutableStateOf<MediaPlayer?>(null) }
    var playing by remember { mutableStateOf(false) }
    // Disposal runs when file changes and when the player leaves composition. It releases the
    // native player and clears both states, so the next tap builds a fresh player for the current
    // file.
    DisposableEffect(file) {
        onDispose {
            player?.release()
            player = null
            playing = false
        }
    }
    Row(verticalAlignment = Alignment.CenterVertically) {
        Icon(
            imageVector = if (playing) Icons.Filled.Pause else Icons.Filled.PlayArrow,
            contentDescription = if (playing) "Pause" else "Play",
            tint = color,
            modifier = Modifier
                .size(34.dp)
                .clickable(enabled = file != null) {
                    val f = file ?: return@clickable
                    // On the first tap a player is built and prepared synchronously. If
                    // setDataSource or prepare throws, the player is released and the tap ends
                    // without storing it, so the next tap tries again from scratch.
                    val p = player ?: MediaPlayer().apply {
                        try {
                            setDataSource(f.path)
                            // When playback completes, the icon switches back to Play; the player
                            // itself is kept for the next tap.
                            setOnCompletionListener { playing = false }
                            prepare()
                        } catch (_: Exception) { release(); return@clickable }
                    }.also { player = it }
                    // The playing flag alone decides the action, so each tap alternates between
                    // pause and start on the same player.
                    if (playing) { p.pause(); playing = false } else { p.start(); playing = true }
                }
                .padding(4.dp),
        )
        Spacer(Modifier.width(6.dp))
        // For example, a durMs of 75,500 gives secs = 75, which shows as 1:15. The %02d pattern
        // pads the seconds, so 65 seconds reads 1:05 rather than 1:5.
        val secs = durMs / 1000
        Text(
            text = if (file == null) "Decrypting voice note…"
                else "Voice note · ${secs / 60}:${"%02d".format(Locale.ROOT, secs % 60)}",
            color = color,
            fontSize = 13.sp,
        )
    }
}

/** A shared location card; tapping it opens a geo: intent in the
 *  device's maps app. */
@Composable
fun Nc2LocationCard(loc: Location, color: Color) {
    val context = LocalContext.current
    // Coordinates are stored as integers scaled by 10^7, so 276,500,000 becomes 27.65 degrees.
    val lat = loc.latE7 / 1e7
    val lon = loc.lonE7 / 1e7
    Row(
        verticalAlignment = Alignment.CenterVertically,
        modifier = Modifier.clickable {
            try {
                // Locale.ROOT forces a dot as the decimal separator. A locale that uses a decimal
                // comma would blur the comma separating latitude from longitude in the geo URI.
                // The q parameter repeats the same point.
                val uri = Uri.parse(
                    "geo:%.6f,%.6f?q=%.6f,%.6f".format(Locale.ROOT, lat, lon, lat, lon)
                )
                // Any failure to start an activity is caught, so the tap then does nothing.
                context.startActivity(Intent(Intent.ACTION_VIEW, uri))
            } catch (_: Throwable) { /* no maps app installed */ }
        },
    ) {
        Icon(Icons.Filled.LocationOn, contentDescription = null, tint = color, modifier = Modifier.size(18.dp))
        Spacer(Modifier.width(6.dp))
        Column {
            Text("Shared location", color = color, fontSize = 13.sp, fontWeight = FontWeight.Medium)
            // The card shows five decimal places, while the URI carries six.
            Text(
                text = "%.5f, %.5f · Open in maps".format(Locale.ROOT, lat, lon),
                color = color.copy(alpha = 0.75f),
                fontSize = 11.sp,
            )
        }
    }
}

/** Bottom bar shown in place of the message composer, with an optional
 *  action button. */
@Composable
fun Nc2ComposerNotice(
    text: String,
    actionLabel: String?,
    onAction: (() -> Unit)?,
    background: Color = Nc2Palette.paper,
    rule: Color = Nc2Palette.rule,
    color: Color = Nc2Palette.muted,
) {
    // This divider sits above the bar, separating it from the message list.
    HorizontalDivider(thickness = 0.5.dp, color = rule)
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(background)
            .navigationBarsPadding()
            .imePadding()
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(Icons.Filled.Lock, contentDescription = null, tint = color, modifier = Modifier.size(16.dp))
        Spacer(Modifier.width(8.dp))
        Text(text, color = color, fontSize = 13.sp, modifier = Modifier.weight(1f))
        // The button appears only when both the label and the callback are given. If either is
        // null, the bar shows the notice text alone.
        if (actionLabel != null && onAction != null) {
            Spacer(Modifier.width(8.dp))
            Text(
                text = actionLabel,
                color = Nc2Palette.paper,
                fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold,
                modifier = Modifier
                    .background(Nc2Palette.ink, RectangleShape)
                    .clickable(onClick = onAction)
                    .padding(horizontal = 12.dp, vertical = 8.dp),
            )
        }
    }
}

/** Strip bidi control characters, direction marks and other control
 *  characters from file names. */
private fun String.cleanName(): String =
    filter { c ->
        !((c in '\u202A'..'\u202E') || (c in '\u2066'..'\u2069') ||
            c == '\u200E' || c == '\u200F' || c.code < 0x20 || c.code == 0x7F)
    }
