package com.telriRen.gov.np.ui.chat

import androidx.compose.ui.geometry.Rect

// Per-row interaction handlers passed to every message row.
class RowCallbacks(
    val onReply: (ChatMsg) -> Unit,
    val onLongPress: (ChatMsg, Rect) -> Unit,
    val onDoubleTap: (ChatMsg) -> Unit,
    // Tap the quoted reply preview.
    val onQuoteTap: (ChatMsg) -> Unit,
    // Tap a reaction chip.
    val onReactionsTap: (ChatMsg, String) -> Unit,
    val onRetry: (ChatMsg) -> Unit,
    val quickReaction: String? = null,
    val me: String = "",
    val nameOf: (String) -> String = { "" },
)
