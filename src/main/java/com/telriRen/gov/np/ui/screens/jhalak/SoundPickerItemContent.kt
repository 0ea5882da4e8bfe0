/*
 * Renders one sound picker row by index. A tap gives haptic feedback, stops any preview and
 * reports the chosen sound.
 */
package com.telriRen.gov.np.ui.screens.jhalak

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType

import com.telriRen.gov.np.core.jhalak.JhalakApi

@Composable
internal fun LazyItemScope.SoundPickerItemContent(
    items: List<JhalakApi.Sound>,
    preview: SoundPreview,
    haptic: HapticFeedback,
    onPick: (JhalakApi.Sound) -> Unit,
    err: MutableState<String?>,
    vi: Int,
) {
    // vi must be a valid index into items, otherwise this throws.
    val s = items[vi]
    // The preview is stopped before onPick runs, so audio does not keep playing after a choice.
    // Row errors are written into err, and remember keeps that lambda the same across
    // recompositions.
    SoundListRow(
        sound = s,
        preview = preview,
        onClick = {
            haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
            preview.stop()
            onPick(s)
        },
        onError = remember { { message: String -> err.value = message } },
    )
}
