package com.telriRen.gov.np.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer

import com.telriRen.gov.np.core.nl
import com.telriRen.gov.np.ui.chat.ChatColors

/**
 * Header for the learned section. It takes only colors.
 */
internal class LearnedHeaderItem(
    private val colors: ChatColors,
) : Function3<LazyItemScope, Composer, Int, Unit> {
    public override operator fun invoke(itemScope: LazyItemScope, composer: Composer, changed: Int) {
        // Same skip test: masked flags of exactly 0x10 allow skipping.
        if (changed and 0x51 xor 0x10 != 0 || !composer.skipping) {
            Section(colors, nl("What we've learned", "हामीले के सिक्यौं"), composer, 0)
        } else {
            composer.skipToGroupEnd()
        }
    }
}
