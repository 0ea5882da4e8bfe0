package com.telriRen.gov.np.core

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Holds the pending web login request awaiting the user's approval, or null
 * when there is none.
 */
object WebLoginApproval {
    data class Payload(
        val requestId: String,
        val ip: String,
        val ua: String
    )

    private val _current = MutableStateFlow<Payload?>(null)
    val current: StateFlow<Payload?> = _current

    /**
     * Replaces any pending request. An equal Payload emits nothing, since StateFlow skips equal
     * values.
     */
    fun request(p: Payload) { _current.value = p }
    fun dismiss() { _current.value = null }
}
