/*
 * Packages the watch screen's list-building inputs (video, follow, playback, error and navigation
 * state, plus the context and coroutine scope) into one function object over LazyListScope.
 */
package com.telriRen.gov.np.ui.screens.jhalak

import android.content.Context
import androidx.compose.runtime.MutableState
import com.telriRen.gov.np.Router
import com.telriRen.gov.np.core.jhalak.JhalakApi
import kotlinx.coroutines.CoroutineScope

/**
 * As a Function1 over LazyListScope, an instance fits where a LazyListScope.() -> Unit content
 * block is expected, and it holds only its constructor fields.
 */
private class WatchScreenLazyListContent(
    private val video: JhalakApi.Video,
    private val followState: MutableState<Boolean>,
    private val isFollowing: Boolean,
    private val scope: CoroutineScope,
    private val busyState: MutableState<Boolean>,
    private val videoState: MutableState<JhalakApi.Video?>,
    private val userId: String,
    private val errorState: MutableState<String?>,
    private val context: Context,
    private val firstFrameState: MutableState<Boolean>,
    private val endedState: MutableState<Boolean>,
    private val router: Router,
    private val countedState: MutableState<Boolean>,
    private val refetchedState: MutableState<Boolean>,
) : Function1<androidx.compose.foundation.lazy.LazyListScope, Unit> {
    override fun invoke(list: androidx.compose.foundation.lazy.LazyListScope) {
        // Passes each stored value through unchanged, in constructor order, and appends the
        // receiving scope as the last argument.
        watchScreenLazyList(
            video,
            followState,
            isFollowing,
            scope,
            busyState,
            videoState,
            userId,
            errorState,
            context,
            firstFrameState,
            endedState,
            router,
            countedState,
            refetchedState,
            list
        )
    }
}
