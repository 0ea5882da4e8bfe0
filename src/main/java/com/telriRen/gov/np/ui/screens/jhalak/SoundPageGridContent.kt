/*
 * Packs a fixed set of sound-page states and helpers into an object that can be passed wherever a
 * LazyGridScope lambda is expected. The constructor values are stored once. Each call hands them
 * to soundPageGrid unchanged and in the same order.
 */
package com.telriRen.gov.np.ui.screens.jhalak

import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.platform.UriHandler

import com.telriRen.gov.np.Router

/** Grid content of the sound page, bound to the state it was created with. */
class SoundPageGridContent(
    val items: SnapshotStateList<*>,
    val firstState: MutableState<*>,
    val secondState: MutableState<*>,
    val preview: SoundPreview,
    val router: Router,
    val uriHandler: UriHandler,
    val haptics: HapticFeedback,
    val flag: Boolean,
    val thirdState: MutableState<*>,
    val fourthState: MutableState<*>,
    val text: String,
    val fifthState: MutableState<*>,
    val sixthState: MutableState<*>,
) : (LazyGridScope) -> Unit {
    /**
     * Runs each time the grid builds its content, with the same stored values every time. The
     * scope argument goes last, after the stored values, to match soundPageGrid's parameter order.
     */
    override fun invoke(scope: LazyGridScope) {
        soundPageGrid(
            items, firstState, secondState, preview, router, uriHandler, haptics, flag,
            thirdState, fourthState, text, fifthState, sixthState, scope,
        )
    }
}
