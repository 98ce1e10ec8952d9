package com.garriro.alma.radio

/**
 * AndroidRadioPlayer sends IDLE on stop and ERROR on any playback error.
 */
enum class RadioState {
    IDLE,
    CONNECTING,
    LIVE,
    ERROR,
}
