package com.telriRen.gov.np.ui.screens.jhalak

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.telriRen.gov.np.core.jhalak.JhalakApi

//Get video list.
private fun videos(s: MutableState<List<JhalakApi.Video>>) = s.value
//Get current index in video list.
private fun index(s: MutableIntState) = s.intValue
//Check if story is paused.
private fun paused(s: MutableState<Boolean>) = s.value
//Update paused state.
private fun setPaused(s: MutableState<Boolean>, v: Boolean) { s.value = v }
//Check if hold-to-pause is triggered.
private fun holding(s: MutableState<Boolean>) = s.value
//Update hold state.
private fun setHolding(s: MutableState<Boolean>, v: Boolean) { s.value = v }
//Check if playback has started for current video.
private fun hasPlayed(s: MutableState<Boolean>) = s.value
//Set playback started flag for current video.
private fun setHasPlayed(s: MutableState<Boolean>, v: Boolean) { s.value = v }
//Check if seeking is in progress.
private fun seeking(s: MutableState<Boolean>) = s.value
//Update seeking state.
private fun setSeeking(s: MutableState<Boolean>, v: Boolean) { s.value = v }
//Check if pager gestures should be allowed.
private fun allowPagerScroll(s: MutableState<Boolean>) = s.value
//Update pager scroll permission.
private fun setAllowPagerScroll(s: MutableState<Boolean>, v: Boolean) { s.value = v }
//Check if user is actively interacting with player UI.
private fun userInteracting(s: MutableState<Boolean>) = s.value
//Update user interaction state.
private fun setUserInteracting(s: MutableState<Boolean>, v: Boolean) { s.value = v }
//Check if seek initiated by user.
private fun seekByUser(s: MutableState<Boolean>) = s.value
//Mark seek as user-initiated.
private fun setSeekByUser(s: MutableState<Boolean>, v: Boolean) { s.value = v }
//Check if swipe is disabled.
private fun swipeDisabled(s: MutableState<Boolean>) = s.value
//Update swipe disable state.
private fun setSwipeDisabled(s: MutableState<Boolean>, v: Boolean) { s.value = v }
//Get slide progress value.
private fun seekFloat(s: MutableFloatState) = s.floatValue
//Move to next video or go back.
private fun next(onBack: () -> Unit, index: MutableIntState, videos: MutableState<List<JhalakApi.Video>>) {
    // Advances only while the index is below lastIndex, so it never passes the end. With 3 videos
    // lastIndex is 2, and index 2 calls onBack instead. An empty list has lastIndex -1, so any
    // index calls onBack.
    if (index(index) < videos(videos).lastIndex) setIndex(index, index(index) + 1) else onBack()
}
//Move to previous video or go back.
private fun prev(onBack: () -> Unit, index: MutableIntState) {
    // At index 0 this calls onBack rather than stepping to -1, so the index never goes negative.
    if (index(index) > 0) setIndex(index, index(index) - 1) else onBack()
}
