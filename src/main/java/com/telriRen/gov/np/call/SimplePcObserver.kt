/*
 * Gives every PeerConnection.Observer callback an empty body, so a subclass overrides only the
 * events it handles and inherits no-ops for the rest.
 */
package com.telriRen.gov.np.call

import org.webrtc.DataChannel
import org.webrtc.IceCandidate
import org.webrtc.MediaStream
import org.webrtc.PeerConnection

/** A PeerConnection.Observer that ignores every event; CallEngine overrides the ones it needs. */
open class SimplePcObserver : PeerConnection.Observer {
    /**
     * Each override here ignores its argument and returns at once, so any event a subclass leaves
     * alone is dropped without notice.
     */
    override fun onSignalingChange(newState: PeerConnection.SignalingState) {}
    override fun onIceConnectionChange(newState: PeerConnection.IceConnectionState) {}
    override fun onIceConnectionReceivingChange(receiving: Boolean) {}
    override fun onIceGatheringChange(newState: PeerConnection.IceGatheringState) {}
    override fun onIceCandidate(candidate: IceCandidate) {}
    override fun onIceCandidatesRemoved(candidates: Array<out IceCandidate>) {}
    override fun onAddStream(stream: MediaStream) {}
    override fun onRemoveStream(stream: MediaStream) {}
    override fun onDataChannel(dataChannel: DataChannel) {}
    override fun onRenegotiationNeeded() {}
}
