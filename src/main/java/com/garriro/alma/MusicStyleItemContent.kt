/*
 * Builds the per-index content lambda for a lazy list, drawing the style at each index as a
 * full-width rounded card that reports that style to onPick when clicked; the click handler is
 * remembered per onPick and style pair.
 */
package com.garriro.alma

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** The content lambda for `items(...)`: a clickable card for each style. */
fun musicStyleItemContent(
    items: List<MusicStyle>,
    onPick: (MusicStyle) -> Unit,
): @Composable LazyItemScope.(Int) -> Unit = { index ->
    val style = items[index]
    Surface(
        onClick = remember(onPick, style) { { onPick(style) } },
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(24.dp),
        color = alma.cardGreen,
    ) {
        // The index must lie within items, since the earlier lookup throws otherwise.
        MusicStyleCardContent(style = style)
    }
}
