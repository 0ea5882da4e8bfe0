package com.telriRen.gov.np.ui.screens

import androidx.compose.runtime.MutableState
import com.telriRen.gov.np.core.ChatRowModel

/** The chat thread's state reads and writes that its send helpers call by name. */
internal fun readMeta(meta: MutableState<ChatRowModel?>): ChatRowModel? = meta.value

internal fun setShowVoiceRecorder(showVoiceRecorder: MutableState<Boolean>, value: Boolean) { showVoiceRecorder.value = value }

internal fun setSafetySheet(safetySheet: MutableState<String?>, value: String?) { safetySheet.value = value }
