/*
 * Draws the thread's quick-reaction glyph at 24dp.
 */
package com.telriRen.gov.np.ui.chat

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import com.telriRen.gov.np.core.ChatSafety

private class ReactionGlyphSlot(private val meta: ChatSafety.ThreadMeta?) {
    @Composable
    operator fun invoke() {
        // A null meta and a null quickReaction both fall back to the fixed default glyph.
        val quickReaction = meta?.quickReaction ?: "\u2764\ufe0f"
        ReactionGlyph(quickReaction, 24.dp)
    }
}
