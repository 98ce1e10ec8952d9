package com.garriro.alma

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp

class LyricsReaderItem(private val items: List<LyricLine>, private val active: Int) {
            // Lyric line at index i; the active line is large and bold, the others are dimmed while a line is active
            @Composable
            operator fun invoke(scope: LazyItemScope, i: Int) {
                val line = items[i]
                // A negative active means no line is current, so no line matches.
                val cur = i == active
                // With active below zero every line keeps full color; alpha 0.6 dims only
                // non-current lines while one is active.
                Text(line.text, color = if (cur) alma.onBlue else if (active<0) alma.onBlue else alma.onBlue.copy(alpha=0.6f), fontSize = if (cur) 30.sp else 22.sp, fontWeight = if (cur) FontWeight.Bold else FontWeight.Normal, textAlign = TextAlign.Center, modifier = Modifier.fillMaxWidth())
            }
        }
