/*
 * Calling screen: a fixed red SOS button above a scrolling list of contact rows. CallScreen passes
 * the SOS tap to onSos and, through CallScreenItem, turns a tapped contact into its phone number
 * for onCall. CallRow draws one contact, coloured red with white text when it is the SOS contact,
 * and shows a circle with the name's initial when there is no photo. SosRed keeps the button and
 * the SOS rows the same colour.
 */
package com.garriro.alma

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * ARGB with alpha FF, so the colour is fully opaque.
 */
private val SosRed = Color(0xFFC62828)

/** The picture dialer: the SOS button, then a big row per contact in the order given. */
@Composable
fun CallScreen(contacts: List<Contact>, onCall: (String) -> Unit, onBack: () -> Unit, onSos: () -> Unit) =
    screen(onBack) {
        // Sits outside the LazyColumn, so scrolling the contacts never moves it away.
        Button(
            onSos, Modifier.fillMaxWidth().padding(vertical = 4.dp), shape = RoundedCornerShape(28.dp),
            colors = ButtonDefaults.buttonColors(containerColor = SosRed),
        ) { Text(stringResource(R.string.sos), color = Color.White, fontSize = 40.sp, fontWeight = FontWeight.Bold) }
        // The row callback receives the whole Contact, and only its phone reaches onCall.
        val row = CallScreenItem(contacts) { onCall(it.phone) }
        LazyColumn(verticalArrangement = Arrangement.spacedBy(12.dp)) {
            // Items are addressed by index with no keys, so rows follow the list order.
            items(contacts.size) { row(this, it) }
        }
    }

/** One contact: photo (or initial) and name; the SOS contact in red. A tap calls it. */
@Composable
fun CallRow(contact: Contact, onCall: (Contact) -> Unit) {
    val face = if (contact.sos) SosRed else alma.cardBlue
    val ink = if (contact.sos) Color.White else alma.onBlue
    Surface({ onCall(contact) }, Modifier.fillMaxWidth(), shape = RoundedCornerShape(24.dp), color = face) {
        Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            val photo = contact.photo
            if (photo != null) {
                // Crop fills the 96 dp circle and cuts off the overflow instead of leaving bars.
                Image(photo.asImageBitmap(), contact.name, Modifier.size(96.dp).clip(CircleShape), contentScale = ContentScale.Crop)
            } else {
                Box(Modifier.size(96.dp).clip(CircleShape).background(alma.avatar), contentAlignment = Alignment.Center) {
                    // Uses the first letter character, uppercased, so leading spaces or digits are
                    // skipped; a name with no letter at all, including an empty one, shows "?".
                    Text(contact.name.firstOrNull { it.isLetter() }?.uppercase() ?: "?", color = alma.ink, fontSize = 44.sp, fontWeight = FontWeight.Bold)
                }
            }
            Spacer(Modifier.width(20.dp))
            Text(contact.name, color = ink, fontSize = 30.sp, fontWeight = FontWeight.Bold)
        }
    }
}
