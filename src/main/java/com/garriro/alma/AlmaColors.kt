package com.garriro.alma

import androidx.compose.ui.graphics.Color

// Color tokens for the app's palette.

data class AlmaColors(
    val page: Color,
    val face: Color,
    val cardBlue: Color,
    val cardCream: Color,
    val cardGreen: Color,
    val cardBlueSel: Color,
    val onBlue: Color,
    val warm: Color,
    val muted: Color,
    val avatar: Color,
    val ink: Color,
)
