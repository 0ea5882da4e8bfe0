package com.telriRen.gov.np.ui.chat

// Reply-to context: the quoted message's key, sender name and `snippet` (the quoted text).
class ReplyDraft(
    val key: String,
    val name: String,
    val snippet: String,
)
