/*
 * Lazy-list item that draws the video at the given index as a card, with a click handler built by
 * tagVideoClick.
 */
package com.telriRen.gov.np.ui.screens.jhalak

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.telriRen.gov.np.core.jhalak.JhalakApi

@Composable
internal fun LazyItemScope.TagVideoItem(items: List<JhalakApi.Video>, index: Int) {
        val video = items[index]
        VideoCard(video, onClick = tagVideoClick(video))
}
