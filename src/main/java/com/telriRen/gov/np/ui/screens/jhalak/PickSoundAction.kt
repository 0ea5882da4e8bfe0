/*
 * Bundles one sound with its haptic, preview and callback into a no-argument function; invoking it
 * passes all four to pick.
 */
package com.telriRen.gov.np.ui.screens.jhalak

import androidx.compose.ui.hapticfeedback.HapticFeedback
import com.telriRen.gov.np.core.jhalak.JhalakApi

private class PickSoundAction(
    private val sound: JhalakApi.Sound,
    private val haptic: HapticFeedback,
    private val preview: SoundPreview,
    private val onPick: (JhalakApi.Sound) -> Unit,
) : () -> Unit {
    override fun invoke() = pick(haptic, preview, onPick, sound)
}
