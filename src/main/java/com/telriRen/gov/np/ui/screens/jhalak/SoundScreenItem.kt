/*
 * Renders the top block of a sound page as an item of a lazy grid. While the sound in soundState
 * is null it shows the message from errState, or a spinner when there is none. Once a sound is
 * present it lays out the cover, titles, creator, stats, a rights block, tags and the use button.
 * The preview player is stopped before the creator link or the use button leaves the page.
 * noteState is shared by the use button and the save toggle, which both write short messages into
 * it, and those messages are shown under the button row.
 */
package com.telriRen.gov.np.ui.screens.jhalak

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.UriHandler
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.telriRen.gov.np.Router
import com.telriRen.gov.np.core.jhalak.JhalakApi
import com.telriRen.gov.np.ui.screens.Badge

/** Header item of the sound screen grid: cover, titles, creator, stats, credit or licence block,
 *  tags, the use button with save toggle, and the note line. Shows a spinner or error while loading. */
@Composable
@OptIn(ExperimentalLayoutApi::class)
internal fun LazyGridItemScope.SoundScreenItem(
    soundState: MutableState<JhalakApi.Sound?>,
    errState: MutableState<String?>,
    preview: SoundPreview,
    router: Router,
    uriHandler: UriHandler,
    haptic: HapticFeedback,
    signedIn: Boolean,
    noteState: MutableState<String?>,
) {
        // Reading soundState.value here ties this item to that state, so it switches from the
        // spinner to the content when the caller fills it.
        val sound = soundState.value
        if (sound == null) {
            Box(Modifier.fillMaxWidth().padding(32.dp), contentAlignment = Alignment.Center) {
                if (errState.value != null) Text(errState.value ?: "Sound unavailable.", color = Jx.onDark2, fontSize = 14.sp)
                else CircularProgressIndicator(Modifier.size(22.dp), color = Jx.accent, strokeWidth = 2.dp)
            }
            // The early return means the rest of the body can use sound without null checks.
            return
        }
        Column(Modifier.fillMaxWidth().padding(16.dp)) {
            Row {
                SoundCover(sound, 112.dp, 14.dp) { SoundPageSoundCoverPreview(preview, sound) }
                Spacer(Modifier.width(14.dp))
                Column(Modifier.weight(1f)) {
                    Text(sound.title, color = Jx.onDark, fontSize = 19.sp, fontWeight = FontWeight.Bold, maxLines = 3, overflow = TextOverflow.Ellipsis)
                    // The Nepali title appears only when it is present, not blank and different
                    // from the main title, so the same text is never shown twice.
                    sound.title_ne?.takeIf { it.isNotBlank() && it != sound.title }?.let {
                        Text(it, color = Jx.onDark2, fontSize = 15.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
                    }
                    val creatorId = sound.creatorUserId
                    // Library sounds and sounds with no creator user id get plain grey text.
                    // Otherwise the label is accent-coloured and tappable, and a tap stops the
                    // preview before opening that person.
                    if (sound.kind == "library" || creatorId == null) {
                        Text(sound.creatorLabel, color = Jx.onDark2, fontSize = 14.sp, maxLines = 1, modifier = Modifier.padding(top = 2.dp))
                    } else {
                        Text(sound.creatorLabel, color = Jx.accent, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, maxLines = 1,
                            modifier = Modifier.padding(top = 2.dp).clickable { preview.stop(); router.openPerson(creatorId) })
                    }
                    // Only the non-null parts are joined with a middle dot. A duration of zero or
                    // less is left out, so a sound with only a use count shows no separator.
                    val stats = listOfNotNull(plural(sound.uses_count, "use"), if (sound.duration_ms > 0) fmtDuration(sound.duration_ms) else null).joinToString(" · ")
                    Text(stats, color = Jx.onDark2, fontSize = 12.5.sp, modifier = Modifier.padding(top = 2.dp))
                    // The status badge is shown only to the owner, and only when statusBadge
                    // returns a label and background pair.
                    if (sound.viewer.is_owner) sound.statusBadge()?.let { (label, bg) ->
                        Box(Modifier.padding(top = 4.dp)) { Badge(label, bg) }
                    }
                }
            }
            Spacer(Modifier.height(10.dp))

            // The rights block is chosen in order: library sounds show licence details, then
            // uploads show the uploader's confirmation, and anything else is credited as original
            // audio from the creator's video.
            if ((sound as? JhalakApi.Sound)?.kind == "library") {
                val licenseInfo = sound.license_info
                val licenseSourceUrl = licenseInfo?.source_url?.takeIf { it.startsWith("http") }
                    ?: "https://app.example/legal/copyright"
                Column(
                    Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp)).background(Jx.darkCard)
                        .clickable { uriHandler.openUri(licenseSourceUrl) }.padding(10.dp),
                ) {
                    // The licence from license_info is used when it is not blank; otherwise the
                    // sound's own license field goes to licenseLabel.
                    val licenseText = licenseInfo?.license?.takeIf { it.isNotBlank() } ?: sound.license
                    Text("Licence: ${licenseLabel(licenseText)}", color = Jx.onDark, fontSize = 12.5.sp, fontWeight = FontWeight.Medium)
                    licenseInfo?.author?.takeIf { it.isNotBlank() }?.let { Text(it, color = Jx.onDark2, fontSize = 12.sp, lineHeight = 16.sp) }
                    licenseInfo?.text_source?.takeIf { it.isNotBlank() }?.let { Text("Text: $it", color = Jx.onDark2, fontSize = 12.sp, lineHeight = 16.sp) }
                }
            } else if (sound.isUpload) {
                Text("Shared by ${sound.creatorLabel}, who confirmed they have the right to share it.",
                    color = Jx.onDark2, fontSize = 12.sp, lineHeight = 16.sp)
            } else Text("Original sound from ${sound.creatorLabel}'s video.", color = Jx.onDark2, fontSize = 12.sp, lineHeight = 16.sp)

            // The tag row is drawn only when there is at least one mood or a category.
            if (sound.moods.isNotEmpty() || sound.category != null) FlowRow(Modifier.padding(top = 8.dp), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                soundTagChips(sound)
            }

            Spacer(Modifier.height(12.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Every tap gives haptic feedback and stops the preview. Signed-out users only get
                // a note, while signed-in users are pushed to the create screen in clip mode with
                // this sound.
                Button(onClick = {
                    haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                    preview.stop()
                    if (!signedIn) noteState.value = "Sign in to use this sound." else JhalakNav.push(JRoute.Create(CreateMode.Clip, sound))
                }, enabled = sound.status == "active", modifier = Modifier.weight(1f),
                    colors = ButtonDefaults.buttonColors(containerColor = Jx.accent, contentColor = Color.Black)) { soundActionLabel() }
                // When the status is anything other than active, the button above is disabled and
                // the save toggle is hidden. The toggle reports its messages through noteState.
                if (sound.status == "active") SaveToggle(sound) { noteState.value = it }
            }
            // The note line is drawn only when one of the callbacks above has set a message.
            noteState.value?.let { Text(it, color = Jx.onDark2, fontSize = 12.5.sp, modifier = Modifier.padding(top = 6.dp)) }
            // Heading for the grid of videos that follows this item.
            Text("Videos using this sound", color = Jx.onDark, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(top = 16.dp))
        }
    }
