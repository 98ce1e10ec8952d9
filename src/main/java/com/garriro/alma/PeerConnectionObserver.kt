/*
 * Base class for WebRTC peer-connection listeners; it covers the whole PeerConnection.Observer
 * interface for signaling, ICE, stream, data-channel and renegotiation events, and holds no state.
 */
package com.garriro.alma

import org.webrtc.DataChannel
import org.webrtc.IceCandidate
import org.webrtc.MediaStream
import org.webrtc.PeerConnection

// ── PeerConnection observer ───────────────────────────────────────────────────
/** Every callback does nothing by default, so subclasses override only what they need. */
open class PeerConnectionObserver : PeerConnection.Observer {
    override fun onSignalingChange(state: PeerConnection.SignalingState?) {}
    override fun onIceConnectionChange(state: PeerConnection.IceConnectionState?) {}
    override fun onIceConnectionReceivingChange(receiving: Boolean) {}
    override fun onIceGatheringChange(state: PeerConnection.IceGatheringState?) {}
    /**
     * Unlike the others, the candidate here is non-null, and an override must keep that same type.
     */
    override fun onIceCandidate(candidate: IceCandidate) {}
    override fun onIceCandidatesRemoved(candidates: Array<out IceCandidate>?) {}
    override fun onAddStream(stream: MediaStream?) {}
    override fun onRemoveStream(stream: MediaStream?) {}
    override fun onDataChannel(channel: DataChannel?) {}
    override fun onRenegotiationNeeded() {}
}
