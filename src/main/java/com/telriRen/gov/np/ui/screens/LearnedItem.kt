package com.telriRen.gov.np.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState

import com.telriRen.gov.np.core.RecsApi
import com.telriRen.gov.np.ui.chat.ChatColors

/**
 * Shows what the learned state currently holds.
 */
internal class LearnedItem(
    private val colors: ChatColors,
    private val learned: MutableState<RecsApi.Learned?>,
) : Function3<LazyItemScope, Composer, Int, Unit> {
    public override operator fun invoke(itemScope: LazyItemScope, composer: Composer, changed: Int) {
        if (changed and 0x51 xor 0x10 != 0 || !composer.skipping) {
            // The value is read at composition, and a null value is passed to Learned unchanged.
            Learned(colors, learned.value, composer, 64)
        } else {
            composer.skipToGroupEnd()
        }
    }
}
