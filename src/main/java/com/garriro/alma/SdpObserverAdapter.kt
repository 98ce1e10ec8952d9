/*
 * Implements every SdpObserver callback as a no-op, so subclasses override only the create or set
 * results they need.
 */
package com.garriro.alma

import org.webrtc.SdpObserver
import org.webrtc.SessionDescription

// ── SDP observers ─────────────────────────────────────────────────────────────
open class SdpObserverAdapter : SdpObserver {
    override fun onCreateSuccess(sdp: SessionDescription) {}
    override fun onSetSuccess() {}
    override fun onCreateFailure(error: String?) {}
    override fun onSetFailure(error: String?) {}
}
