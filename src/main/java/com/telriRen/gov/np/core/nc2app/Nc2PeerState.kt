package com.telriRen.gov.np.core.nc2app

/**
 * Crypto state of a conversation peer.
 */
data class Nc2PeerState(
    val hasDl: Boolean? = null,
    val queued: Int = 0,
    val waitingOnline: Boolean = false,
    val keyChanged: Boolean = false,
    val paused: Boolean = false,
    val verified: Boolean = false,
    val newSetup: Boolean = false,
    val notConnected: Boolean = false,
)
