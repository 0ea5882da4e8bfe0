/*
 * Renders one list row that asks before clearing personalisation history rather than clearing it
 * itself. A click only sets the shared confirmClear state to true, and whatever observes that
 * state shows the confirmation and does the clearing.
 */
package com.telriRen.gov.np.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.DeleteSweep
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.telriRen.gov.np.core.nl
import com.telriRen.gov.np.ui.chat.ChatColors

/**
 * "Clear personalisation history" list item; sets [confirmClear] so the
 * user is asked before clearing.
 */
internal class ClearHistoryItem(
    private val colors: ChatColors,
    private val confirmClear: MutableState<Boolean>,
) {
    /**
     * Composable, so it may only be called during composition, from within a lazy list item.
     */
    @Composable
    fun invoke(itemScope: LazyItemScope) {
        // Loading is fixed at false because the click does no work beyond flipping confirmClear.
        // danger = true marks the row as destructive.
        Action(
colors = colors, icon = Icons.Outlined.DeleteSweep,
                title = nl("Clear personalisation history",
                    "व्यक्तिगत इतिहास मेटाउनुहोस्"),
                sub = nl(
                    "Wipes what we've learned, your activity and your " +
                        "interests. Your follows, likes and posts stay.",
                    "सिकेको कुरा, गतिविधि र रुचिहरू मेटिन्छ। फलो, लाइक र " +
                        "पोस्ट रहन्छन्।"),
                loading = false,
                danger = true,
                onClick = { confirmClear.value = true })
    }
}
