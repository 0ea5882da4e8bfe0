package com.telriRen.gov.np.ui.screens.jhalak

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType

import com.telriRen.gov.np.core.jhalak.JhalakApi

private class SoundPickerItemContent(
    private val items: List<JhalakApi.Sound>,
    private val preview: SoundPreview,
    private val haptic: HapticFeedback,
    private val onPick: (JhalakApi.Sound) -> Unit,
    private val err: MutableState<String?>,
) {
    @Composable
    operator fun invoke(@Suppress("UNUSED_PARAMETER") scope: LazyItemScope, vi: Int) {
        val s = items[vi]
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
}
