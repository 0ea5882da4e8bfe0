package com.telriRen.gov.np.browser

import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Holds text shared into the app until a screen picks it up.
 * [offer] caps the text at 4000 characters.
 */
object ShareToChat {
    val pending = MutableStateFlow<String?>(null)
    fun offer(text: String) { pending.value = text.take(4000) }
}
