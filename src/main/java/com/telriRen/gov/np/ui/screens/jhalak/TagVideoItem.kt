package com.telriRen.gov.np.ui.screens.jhalak

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.telriRen.gov.np.core.jhalak.JhalakApi

/**
 * Draws the video at index as a card, with its click handler built for that video.
 */
class TagVideoItem(
    private val items: List<JhalakApi.Video>
) : @Composable LazyItemScope.(Int) -> Unit {

    @Composable
    override fun invoke(item: LazyItemScope, index: Int) {
        val video = items[index]
        VideoCard(video, onClick = tagVideoClick(video))
    }
}
