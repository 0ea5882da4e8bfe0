package com.telriRen.gov.np.ui.screens.jhalak

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.telriRen.gov.np.core.jhalak.JhalakApi

// Item DSL for each video card; delegates click wiring to JhalakHomeVideoClick.

@Composable
internal fun LazyItemScope.JhalakHomeVideoItem(
    items: List<Any?>,
    i: Int,
) {
        // Every entry must be a JhalakApi.Video; any other value throws ClassCastException here.
        val v = items[i] as JhalakApi.Video
        VideoCard(v, JhalakHomeVideoClick(v))
    }
