/*
 * Renders one participant tile from the pair at the given index. It chooses one of three contents
 * in a fixed order: a warning for a remote identity listed in the call state's unencrypted set,
 * the camera video when both a video track and a room are present, and otherwise the initials. The
 * name label is drawn last, on top of whichever content was chosen.
 */
package com.telriRen.gov.np.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import io.livekit.android.compose.types.TrackReference
import io.livekit.android.compose.ui.VideoTrackView
import io.livekit.android.room.Room
import io.livekit.android.room.participant.Participant
import io.livekit.android.room.track.Track
import io.livekit.android.room.track.VideoTrack

/**
 * One tile of the participant grid: camera video, an encryption warning or the name's initials,
 * with the display name in the bottom-start corner.
 */
@Composable
fun ParticipantGridItem(
    scope: LazyGridItemScope,
    index: Int,
    items: List<Pair<Participant, Boolean>>,
    snap: State<GroupCallState>,
    room: Room?,
) {
    // Indexing throws if index is outside items, so the caller must pass an index within the list.
    val (participant, isLocal) = items[index]
    // A missing identity becomes an empty string, so the set lookup and the fallback name below
    // still have a value to work with.
    val identity = participant.identity?.value.orEmpty()
    // The local participant never gets the warning, even if its identity is in the set. Reading
    // snap.value makes the tile recompose when that set changes.
    val isUnencrypted = !isLocal && snap.value.unencryptedIdentities.contains(identity)

    val cameraPub = participant.getTrackPublication(Track.Source.CAMERA)
    // The safe cast yields null when there is no camera publication or its track is not a
    // VideoTrack, which leads to the initials branch.
    val videoTrack = cameraPub?.track as? VideoTrack
    // A null or blank name falls back to the text after the last colon of the identity, e.g.
    // "x:alice" gives "alice". With no colon, the whole identity is used.
    val displayName = participant.name?.takeIf { it.isNotBlank() }
        ?: identity.substringAfterLast(':')
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .aspectRatio(3f / 4f)
            .clip(RoundedCornerShape(12.dp))
            .background(Color(0xFF14131A)),
        contentAlignment = Alignment.TopStart,
    ) {
        // Order matters here: the warning is tested first, so an unencrypted remote's video is
        // never shown. Initials come from the first two characters, e.g. "alice" gives "AL".
        when {
            // Remote participant without end-to-end encryption: their media is not shown.
            isUnencrypted -> Text(
                "Media hidden: this participant is not using end-to-end encryption.",
                modifier = Modifier.align(Alignment.Center).padding(12.dp),
                color = Warn,
                fontSize = 12.sp,
                textAlign = TextAlign.Center,
            )
            // Only the local camera is mirrored.
            videoTrack != null && room != null -> VideoTrackView(
                trackReference = TrackReference(participant, cameraPub, Track.Source.CAMERA),
                modifier = Modifier.fillMaxSize(),
                room = room,
                mirror = isLocal,
            )
            else -> Text(
                text = displayName.take(2).uppercase(),
                modifier = Modifier.align(Alignment.Center),
                color = Color.White.copy(alpha = 0.45f),
                fontSize = 30.sp,
                fontWeight = FontWeight.SemiBold,
            )
        }
        // Declared after the content, so it paints above the video or text.
        Text(
            text = if (isLocal) "$displayName (you)" else displayName,
            modifier = Modifier
                .align(Alignment.BottomStart)
                .padding(8.dp)
                .clip(CircleShape)
                .background(Color.Black.copy(alpha = 0.45f))
                .padding(horizontal = 8.dp, vertical = 3.dp),
            color = Color.White,
            fontSize = 11.sp,
        )
    }
}
