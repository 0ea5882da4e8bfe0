/*
 * Composable building blocks for video screens, each drawn from a JhalakApi.Video: a like and
 * comment count row, an authenticity chip that opens a disclosure dialog, a sound credit line and
 * a spinning sound disc. soundLabel is a plain function that picks the sound text. SoundCredit
 * calls it, then applies the same unavailable-sound test to decide whether the row can be tapped.
 * The only state held here is the chip's dialog-open flag, which is remembered per video id.
 */
package com.telriRen.gov.np.ui.screens.jhalak

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.ChatBubbleOutline
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.material.icons.filled.Repeat
import androidx.compose.material.icons.filled.Tune
import androidx.compose.material.icons.filled.Verified
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.telriRen.gov.np.R
import com.telriRen.gov.np.core.jhalak.JhalakApi

// Shared engagement atoms: counts, the authenticity chip, the sound credit line
// + rotating disc.

/** Heart + count (+ comment count when enabled). White when [dark],
 *  otherwise ink3. */
@Composable
fun EngagementCounts(v: JhalakApi.Video, dark: Boolean = false) {
    // One tint serves the icons and counts, so the dark and light variants differ only here and in
    // the liked heart.
    val tint = if (dark) Color.White else Jx.ink3
    Row(verticalAlignment = Alignment.CenterVertically) {
        // Liking changes both the heart's shape and its colour, and the liked colour overrides the
        // tint even on dark backgrounds.
        Icon(
            if (v.viewer.liked) Icons.Filled.Favorite else Icons.Filled.FavoriteBorder,
            null, Modifier.size(12.dp),
            tint = if (v.viewer.liked) Jx.live else tint,
        )
        Spacer(Modifier.width(3.dp))
        Text(fmtCount(v.counts.likes), color = tint, fontSize = 12.sp, fontWeight = FontWeight.Medium)
        // When comments are disabled, the comment icon and count are left out entirely rather than
        // shown as zero.
        if (v.comments_enabled) {
            Spacer(Modifier.width(8.dp))
            Icon(Icons.Filled.ChatBubbleOutline, null, Modifier.size(12.dp), tint = tint)
            Spacer(Modifier.width(3.dp))
            Text(fmtCount(v.counts.comments), color = tint, fontSize = 12.sp, fontWeight = FontWeight.Medium)
        }
    }
}

/** Format a count, or return [zero] when the count is zero or negative. */
fun railCount(n: Long, zero: String): String = if (n <= 0) zero else fmtCount(n)

/** Map the authenticity `label` string to a Material icon. */
private fun authIcon(label: String) = when (label) {
    "captured"          -> Icons.Filled.Verified
    "ai_declared"       -> Icons.Filled.AutoAwesome     // sparkle
    "ai_detected_c2pa"  -> Icons.Filled.AutoAwesome     // sparkle
    "edited"            -> Icons.Filled.Tune            // sliders
    "reupload"          -> Icons.Filled.Repeat          // looped arrows
    else                 -> Icons.Filled.Info
}

/** Authenticity chip — a translucent pill. Renders nothing when the video has
 *  no authenticity or no chip text. Tapping it opens a dialog showing the
 *  full disclosure. */
@Composable
fun AuthenticityChip(v: JhalakApi.Video, dark: Boolean = true) {
    // A missing authenticity block or a null chip text makes the composable emit nothing, so
    // callers need no check of their own.
    val a = v.authenticity ?: return
    val text = a.chipText ?: return
    // The flag is keyed on v.id, so if this slot is reused for another video the dialog starts
    // closed instead of carrying over.
    var open by remember(v.id) { mutableStateOf(false) }
    val fg = if (dark) Color.White else Jx.ink
    // A 999.dp radius is larger than the pill's height, so both ends are fully round. Clipping
    // comes before clickable so the ripple stays inside the pill. Padding comes after clickable,
    // so the padded area also takes taps.
    Row(
        modifier = Modifier
            .clip(RoundedCornerShape(999.dp))
            .background(if (dark) Color.Black.copy(alpha = .35f) else Jx.greenTint)
            .border(0.5.dp,
                if (dark) Color.White.copy(alpha = .25f) else Jx.line,
                RoundedCornerShape(999.dp))
            .clickable { open = true }
            .padding(horizontal = 8.dp, vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(authIcon(a.label), null, Modifier.size(12.dp), fg)
        Spacer(Modifier.width(4.dp))
        Text(text, color = fg, fontSize = 11.5.sp, fontWeight = FontWeight.SemiBold)
        Icon(Icons.Filled.ChevronRight, null, Modifier.size(12.dp),
            tint = fg.copy(alpha = .7f))
    }

    // The dialog is a sibling of the chip, shown only while open is true. Dismissing it and
    // pressing OK both reset the flag.
    if (open) {
        // A null or blank title falls back to the chip text; for example, a title of "  " shows
        // the chip's own text.
        AlertDialog(
            onDismissRequest = { open = false },
            icon = {
                Icon(authIcon(a.label), null, tint = Jx.green)
            },
            title = { Text(a.title?.takeIf { it.isNotBlank() } ?: text) },
            text = {
                Column {
                    // A null or blank detail adds no text, so the body may hold only the C2PA line
                    // or nothing at all.
                    a.detail?.takeIf { it.isNotBlank() }?.let {
                        Text(it, color = Jx.ink2, fontSize = 14.sp, lineHeight = 20.sp)
                    }
                    // The spacer is added only with the C2PA line, so no gap appears when that
                    // line is absent.
                    if (a.c2pa) {
                        Spacer(Modifier.height(10.dp))
                        Text("Carries Content Credentials (C2PA)",
                            color = Jx.green, fontSize = 13.sp,
                            fontWeight = FontWeight.Medium)
                    }
                }
            },
            confirmButton = {
                TextButton(onClick = { open = false }) {
                    Text(stringResource(R.string.common_ok))
                }
            },
        )
    }
}

/** The music line: "Title · Artist" or "Original sound · @user", or
 *  "Sound unavailable" when the video's sound is flagged unavailable;
 *  null when there is nothing to show. */
fun soundLabel(v: JhalakApi.Video): String? {
    // This applies only when no sound object came back. If a sound is present despite the flag,
    // the sound's own text is used instead.
    if (v.sound_unavailable && v.sound == null) return "Sound unavailable"
    v.sound?.let {
        // The kind check comes before the title check, so an original sound with a blank title
        // still gets a label. For example, kind "original" with artist "" gives "Original sound",
        // and any other kind with title "Rain" and a blank artist gives "Rain".
        return when {
            it.kind == "original" ->
                if (it.artist_display.isBlank()) "Original sound" else
                    "Original sound · ${it.artist_display}"
            // Because this return is inside let, a blank title ends the whole function with null.
            // It never falls through to the original_sound_id check below.
            it.title.isBlank() -> null
            it.artist_display.isBlank() -> it.title
            else -> "${it.title} · ${it.artist_display}"
        }
    }
    // No resolved track but an original-sound marker
    return if (v.original_sound_id != null) "Original sound · ${v.owner.handleText}" else null
}

/** Sound credit line — white, optionally tappable. Hidden when no sound. */
@Composable
fun SoundCredit(v: JhalakApi.Video, onOpen: (String) -> Unit) {
    // The row is hidden exactly when soundLabel returns null.
    val label = soundLabel(v) ?: return
    // This repeats soundLabel's unavailable test, so the "Sound unavailable" row gets no sound id
    // and cannot be tapped.
    val sid = if (v.sound_unavailable && v.sound == null) null else v.soundId
    // The clickable is added only when sid is non-null. The clip before it gives the ripple
    // rounded corners.
    Row(
        modifier = Modifier
            .clip(RoundedCornerShape(6.dp))
            .then(if (sid != null) Modifier.clickable { onOpen(sid) } else Modifier)
            .padding(vertical = 2.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(Icons.Filled.MusicNote, null, Modifier.size(14.dp), tint = Color.White)
        Spacer(Modifier.width(4.dp))
        // Long titles are cut to one line with an ellipsis, so the row keeps a fixed height.
        Text(
            label, color = Color.White, fontSize = 13.sp,
            maxLines = 1, overflow = TextOverflow.Ellipsis,
        )
    }
}

/** The rotating disc — spins while [spinning] is set; tapping calls [onClick]. */
@Composable
fun SoundDisc(spinning: Boolean, onClick: () -> Unit) {
    // The transition runs whether or not spinning is set. When spinning is off, the angle is
    // ignored and the disc snaps back to 0° rather than holding its last angle.
    val t = rememberInfiniteTransition(label = "disc")
    // The angle goes linearly from 0 to 360 over 5000 ms and then restarts, so at 1250 ms the disc
    // is at 90°.
    val angle by t.animateFloat(
        initialValue = 0f, targetValue = 360f,
        animationSpec = infiniteRepeatable(
            tween(5000, easing = LinearEasing), RepeatMode.Restart),
        label = "spin",
    )
    // Rotation comes first, so the clip, gradient and border all turn together. The diagonal
    // gradient is what makes the spin visible on a round shape.
    Box(
        modifier = Modifier
            .size(40.dp)
            .rotate(if (spinning) angle else 0f)
            .clip(CircleShape)
            .background(
                Brush.linearGradient(listOf(Color(0xFF3A3A3C), Color(0xFF0B0B0C)))
            )
            .border(5.dp, Color.White.copy(alpha = .15f), CircleShape)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        // Only this icon has a content description, which gives the tappable disc a label for
        // accessibility services.
        Icon(
            Icons.Filled.MusicNote, contentDescription = "Open sound",
            modifier = Modifier.size(16.dp), tint = Color.White,
        )
    }
}
