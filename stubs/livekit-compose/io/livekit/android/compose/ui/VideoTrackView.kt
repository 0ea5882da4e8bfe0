/** Stand-in of livekit-android-compose-components' VideoTrackView (not served here): a placeholder box where the video would render. */
package io.livekit.android.compose.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import io.livekit.android.compose.types.TrackReference
import io.livekit.android.room.Room

@Composable
fun VideoTrackView(
    trackReference: TrackReference?,
    modifier: Modifier = Modifier,
    room: Room? = null,
    mirror: Boolean = false,
    scaleType: ScaleType = ScaleType.Fill,
) {
    Box(modifier.background(Color.Black))
}

/** How the video fills the view: cropped to fill it, or whole inside it. */
enum class ScaleType { FitInside, Fill }
