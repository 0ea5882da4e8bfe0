/** Stand-in of livekit-android-compose-components' TrackReference (not served here): one participant's track of one source. */
package io.livekit.android.compose.types

import io.livekit.android.room.participant.Participant
import io.livekit.android.room.track.Track
import io.livekit.android.room.track.TrackPublication

data class TrackReference(
    val participant: Participant,
    val publication: TrackPublication?,
    val source: Track.Source,
)
