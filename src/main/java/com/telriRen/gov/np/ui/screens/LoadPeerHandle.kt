package com.telriRen.gov.np.ui.screens

import androidx.compose.runtime.MutableState
import com.telriRen.gov.np.core.Api
import com.telriRen.gov.np.core.ChatRowModel

internal suspend fun loadPeerHandle(
    target: ChatRowModel,
    handleState: MutableState<String?>,
) {
    // Any failure while loading the profile leaves the current handle untouched.
    runCatching { Api.userPublic(target.peerId) }
        .getOrNull()
        ?.handle
        ?.trim()
        ?.removePrefix("@")
        ?.takeIf { it.isNotEmpty() }
        ?.let { handleState.value = it }
}
