package com.telriRen.gov.np.ui.screens.jhalak

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.telriRen.gov.np.core.jhalak.JhalakApi

// Item DSL for each video card; delegates click wiring to JhalakHomeVideoClick.

private class JhalakHomeVideoItem(
    private val items: List<Any?>,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, i: Int) {
        // Every entry must be a JhalakApi.Video; any other value throws ClassCastException here.
        val v = items[i] as JhalakApi.Video
        VideoCard(v, JhalakHomeVideoClick(v))
    }
}
