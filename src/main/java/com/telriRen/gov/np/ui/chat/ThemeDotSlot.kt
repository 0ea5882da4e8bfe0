/*
 * Draws a 22dp dot for the thread's theme.
 */
package com.telriRen.gov.np.ui.chat

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import com.telriRen.gov.np.core.ChatSafety

private class ThemeDotSlot(private val meta: ChatSafety.ThreadMeta?) {
    @Composable
    operator fun invoke() {
        // Without meta or a theme, the first palette entry is used, and an empty palette would
        // throw.
        val theme = meta?.theme ?: ChatSafety.palette.first()
        ThemeDot(theme, 22.dp)
    }
}
