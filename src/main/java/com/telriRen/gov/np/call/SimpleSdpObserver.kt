package com.telriRen.gov.np.call

import org.webrtc.SdpObserver
import org.webrtc.SessionDescription

/** An SdpObserver that ignores every result; CallEngine overrides the success it waits for. */
open class SimpleSdpObserver : SdpObserver {
    override fun onCreateSuccess(sdp: SessionDescription) {}
    override fun onSetSuccess() {}
    override fun onCreateFailure(error: String?) {}
    override fun onSetFailure(error: String?) {}
}
