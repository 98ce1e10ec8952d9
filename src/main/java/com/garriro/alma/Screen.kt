/*
 * Builds the shared frame of the app's sub-screens as one full-size column: the back button is its
 * first child and the caller's content follows inside the same column, so the 16 dp padding and
 * spacing apply to both alike.
 */
package com.garriro.alma

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** The frame of every sub-screen: the page colour, a large back button, then [content]. */
@Composable
fun screen(onBack: () -> Unit, content: @Composable ColumnScope.() -> Unit) {
    // spacedBy puts 16 dp between the back button and every child the content adds, because
    // content is laid out in this column rather than in a nested one.
    Column(
        Modifier.fillMaxSize().background(alma.page).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        RealButton(alma.muted, Modifier.fillMaxWidth(), onBack) {
            Row(
                Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically,
            ) {
                // The icon has a null content description, so the visible word Volver is the only
                // label of the button; the tests find and tap it by that text.
                Icon(painterResource(R.drawable.ic_back), null, Modifier.size(48.dp), tint = alma.ink)
                Spacer(Modifier.width(16.dp))
                Text("Volver", color = alma.ink, fontSize = 30.sp, fontWeight = FontWeight.Bold)
            }
        }
        // Called last, so the content always sits under the back button.
        content()
    }
}
