package com.telriRen.gov.np.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer

import com.telriRen.gov.np.core.nl
import com.telriRen.gov.np.ui.chat.ChatColors

/**
 * Placeholder row for the muted section. Its text says muted accounts are not told.
 */
internal class MutedEmptyItem(
    private val colors: ChatColors,
) : Function3<LazyItemScope, Composer, Int, Unit> {
    public override operator fun invoke(itemScope: LazyItemScope, composer: Composer, changed: Int) {
        // Same skip test: masked flags of exactly 0x10 allow skipping.
        if (changed and 0x51 xor 0x10 != 0 || !composer.skipping) {
            Empty(colors,
                nl("None. Muted accounts aren't told.", "छैन। म्युट गरिएकालाई थाहा हुँदैन।"), composer, 0)
        } else {
            composer.skipToGroupEnd()
        }
    }
}
