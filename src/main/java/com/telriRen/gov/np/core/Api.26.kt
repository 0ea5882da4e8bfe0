package com.telriRen.gov.np.core

import kotlinx.serialization.Serializable

object Api {
    @Serializable data class ReactReq(val emoji: String)
    /**
     * Fields absent from the payload decode as inactive with empty emoji.
     */
    @Serializable data class ReactResult(val active: Boolean = false, val emoji: String = "")
    @Serializable data class ReactionRow(val msg_id: String, val from_id: String, val emoji: String)
}
