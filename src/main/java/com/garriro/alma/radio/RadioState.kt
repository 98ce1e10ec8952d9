package com.garriro.alma.radio

/**
 * AndroidRadioPlayer sends IDLE on stop or when playback stops by itself, and ERROR on any
 * playback error.
 */
enum class RadioState {
    IDLE,
    CONNECTING,
    LIVE,
    ERROR,
}
