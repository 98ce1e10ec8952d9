/*
 * Holds one station's display name, short description and stream URL.
 */
package com.garriro.alma.radio

data class RadioStation(
    val name: String,
    val description: String,
    val url: String,
)
