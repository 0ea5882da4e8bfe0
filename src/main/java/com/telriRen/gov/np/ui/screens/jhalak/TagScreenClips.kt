package com.telriRen.gov.np.ui.screens.jhalak

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

import com.telriRen.gov.np.core.jhalak.JhalakApi

/** Horizontal row of clip posters. */
@Composable
internal fun LazyItemScope.TagScreenClips(clips: List<JhalakApi.Video>) {
    LazyRow(
        // LEAF: horizontal content padding 16dp
        contentPadding = PaddingValues(horizontal = 16.dp),
        // LEAF: card gap 10dp
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // LazyRow rejects duplicate keys, so clip ids must be unique. dropWhile also relies on
        // this to start the list at the tapped clip.
        items(clips, key = { it.id }) { v ->
            // Opens the clips starting from the tapped one
            ClipPoster(v) { JhalakNav.push(JRoute.Clips(v.id, clips.dropWhile { it.id != v.id })) }
        }
    }
}
