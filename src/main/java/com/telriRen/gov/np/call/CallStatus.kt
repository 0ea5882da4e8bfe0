package com.telriRen.gov.np.call

import org.webrtc.VideoTrack

/** Snapshot of the ongoing call surfaced to the UI. */
data class CallStatus(
    val state: CallState,
    val remoteVideo: VideoTrack? = null,
    val localVideo: VideoTrack? = null,
    /** Security code for the call. */
    val securityCode: String? = null,
    /** Reason the call ended. */
    val endReason: String? = null,
)
