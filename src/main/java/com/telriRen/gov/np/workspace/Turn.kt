package com.telriRen.gov.np.workspace

/** One conversation turn rendered in the chat list. */
data class Turn(
    val id: String,
    val who: String,
    val text: String,
    val lang: String? = null,
    val actions: List<BotAction> = emptyList(),
    val suggestions: List<String> = emptyList(),
    val undone: Boolean = false,
    val error: Boolean = false,
    val pending: Boolean = false,
)
