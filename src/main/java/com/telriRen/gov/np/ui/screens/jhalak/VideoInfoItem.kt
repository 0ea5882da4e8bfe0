/*
 * Renders the text block under a video in a lazy list item: an optional error message, then the
 * title, then one line of metadata. The error comes from shared MutableState, so reading its value
 * here lets this item recompose when another part of the screen sets or clears it.
 */
package com.telriRen.gov.np.ui.screens.jhalak

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telriRen.gov.np.core.jhalak.JhalakApi

/** Any error, then the video's title, view count, age and visibility label. */
@Composable
internal fun LazyItemScope.VideoInfoItem(
    video: JhalakApi.Video,
    errorState: MutableState<String?>
) {
    Column(
        verticalArrangement = Arrangement.Top,
        modifier = Modifier.padding(16.dp),
    ) {
        // Reads the state once into a local so the null check smart-casts it to String.
        val error = errorState.value
        if (error != null) {
            Text(
                error,
                color = Jx.live,
                fontSize = 13.sp,
                modifier = Modifier.padding(bottom = 8.dp),
            )
        }
        Text(
            video.title,
            color = Jx.onDark,
            fontSize = 18.sp,
            fontWeight = FontWeight.SemiBold,
            lineHeight = 24.sp
        )
        Spacer(Modifier.height(4.dp))
        val views = plural(video.counts.views, "view")
        // Uses the publish time when present and falls back to the creation time when it is null.
        val ago = timeAgo(video.published_at_ms ?: video.created_at_ms)
        // Public videos get no suffix. Any other visibility appends a label from VIS_LABEL, or the
        // raw visibility string when the map has no entry for it.
        val vis = if (video.visibility != "public") " · ${VIS_LABEL[video.visibility] ?: video.visibility}" else ""
        Text("$views · $ago$vis", color = Jx.onDark2, fontSize = 13.sp)
    }
}
