/*
 * Renders one entry of the sound grid as a dark card. Its click handler is built from the preview,
 * the tapped video and the shared snapshot list. Children of the Box draw in order, so the cropped
 * thumbnail sits at the back, the gradient over it and the counts on top.
 */
package com.telriRen.gov.np.ui.screens.jhalak

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.telriRen.gov.np.core.jhalak.JhalakApi

// Grid cell: a 9:16 thumbnail with engagement counts; tapping hands the video to the preview.
@Composable
internal fun LazyGridItemScope.SoundItemContent(
    items: List<JhalakApi.Video>,
    preview: SoundPreview,
    snapshotItems: SnapshotStateList<JhalakApi.Video>,
    index: Int,
) {
        // Reads items by position, so index must be valid for that list or this throws.
        val video = items[index]
        Box(
            Modifier
                .aspectRatio(9f / 16f)
                .background(Jx.darkCard)
                .clickable(onClick = SoundItemClickAction(preview, video, snapshotItems)),
        ) {
            val thumb = video.posterUrl ?: video.photoUrl
            // With no poster or photo URL, no image is drawn and the dark card background shows
            // through.
            if (thumb != null) {
                AsyncImage(
                    model = thumb,
                    contentDescription = video.title,
                    modifier = Modifier.matchParentSize(),
                    contentScale = ContentScale.Crop,
                )
            }
            // Bottom gradient for the engagement counts.
            Box(
                Modifier
                    .matchParentSize()
                    .background(
                        Brush.verticalGradient(
                            0.6f to Color.Transparent,
                            1f to Color.Black.copy(alpha = 0.6f),
                        ),
                    ),
            )
            // Placing this bottom-left with 6 dp padding puts the counts in the band the gradient
            // darkens, from clear at 60% height to 60% black at the bottom edge.
            Box(
                Modifier
                    .align(Alignment.BottomStart)
                    .padding(6.dp),
            ) { EngagementCounts(video, true) }
        }
    }
