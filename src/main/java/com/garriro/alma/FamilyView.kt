package com.garriro.alma

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Family app: see recent calls, redirect a quick call, and share a photo. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun FamilyScreen() {
    val context = LocalContext.current
    val link = remember { FamilyLink() }
    // Keyed on Unit, so the link connects once when this screen enters composition and closes when
    // it leaves, not on every recomposition.
    DisposableEffect(Unit) { link.connect(context); onDispose { link.close() } }

    var redirectNumber by remember { mutableStateOf("") }
    var shareNumber by remember { mutableStateOf("") }
    var shareNote by remember { mutableStateOf("") }
    var contactName by remember { mutableStateOf("") }
    var contactPhone by remember { mutableStateOf("") }
    var sosName by remember { mutableStateOf("") }
    var contactPhoto by remember { mutableStateOf<Uri?>(null) }

    // The picker returns null when the user backs out, so nothing is sent then. The number and
    // note are read when the result arrives, not when the picker opened.
    val pickPhoto = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        uri?.let { link.sharePhoto(context, it, shareNumber, shareNote) }
    }
    // Cancelling this picker stores null and so clears any photo chosen before.
    val pickContactPhoto = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri -> contactPhoto = uri }

    Scaffold(topBar = { TopAppBar(title = { Text("Family") }) }) { pad ->
        Column(
            Modifier.fillMaxSize().padding(pad).padding(16.dp).verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            Text("Recent calls", fontSize = 20.sp, fontWeight = FontWeight.Bold)
            // Only the first six entries of events are listed.
            link.events.take(6).forEach { e -> Text(e, fontSize = 18.sp) }

            OutlinedTextField(redirectNumber, { redirectNumber = it },
                label = { Text("Number to redirect to (100 calling list)") },
                modifier = Modifier.fillMaxWidth())
            Button({ link.redirect(redirectNumber); redirectNumber = "" }, Modifier.fillMaxWidth()) { Text("Forward next call") }

            HorizontalDivider()
            Text("Share a photo", fontSize = 20.sp, fontWeight = FontWeight.Bold)
            OutlinedTextField(shareNumber, { shareNumber = it }, label = { Text("Their WhatsApp number") }, modifier = Modifier.fillMaxWidth())
            OutlinedTextField(shareNote, { shareNote = it }, label = { Text("Note (optional)") }, modifier = Modifier.fillMaxWidth())
            Button({ pickPhoto.launch("image/*") }, Modifier.fillMaxWidth()) { Text("Choose photo & send via WhatsApp") }

            HorizontalDivider()
            // ---- Session: start control, then build the picture dialer by hand ----
            Text("Set up the other phone", fontSize = 20.sp, fontWeight = FontWeight.Bold)
            // Show this phone's pairing code, generating one if none is stored yet.
            var pairCode by remember { mutableStateOf(Pairing.get(context)) }
            // Runs once per entry into composition and only writes a new code when none was
            // stored; until then the code shows as "…".
            LaunchedEffect(Unit) { if (pairCode == null) pairCode = Pairing.generate(context) }
            Text("Pairing code — enter this on the other phone once:", fontSize = 16.sp)
            Text(pairCode ?: "…", fontSize = 22.sp, fontWeight = FontWeight.Bold, color = Color(0xFF0D47A1))
            Button({ link.toggleSession() }, Modifier.fillMaxWidth()) {
                Text(if (link.controlActive) "Stop helping" else "Start helping (control mode)")
            }

            // These fields' values are remembered above this block, so text typed here survives
            // stopping and restarting a session.
            if (link.controlActive) {
                OutlinedTextField(contactName, { contactName = it }, label = { Text("Name") }, modifier = Modifier.fillMaxWidth())
                OutlinedTextField(contactPhone, { contactPhone = it }, label = { Text("Phone number") }, modifier = Modifier.fillMaxWidth())
                Button({ pickContactPhoto.launch("image/*") }, Modifier.fillMaxWidth()) {
                    Text(if (contactPhoto != null) "Photo selected ✓" else "Add a photo (optional)")
                }
                Button({
                    // Name and phone are both required and the photo is optional. The fields are
                    // cleared only after a contact is actually added, so a rejected tap keeps what
                    // was typed.
                    if (contactName.isNotBlank() && contactPhone.isNotBlank()) {
                        link.addContact(context, contactName, contactPhone, contactPhoto)
                        contactName = ""; contactPhone = ""; contactPhoto = null
                    }
                }, Modifier.fillMaxWidth()) { Text("Add this grandchild to the dialer") }
                OutlinedTextField(sosName, { sosName = it }, label = { Text("SOS contact (which # is red)") }, modifier = Modifier.fillMaxWidth())
                Button({ link.setSos(sosName); sosName = "" }, Modifier.fillMaxWidth()) { Text("Set SOS") }
                link.elderFavorites.forEach { c ->
                    Text("• ${c.name} — ${c.phone}" + if (c.sos) "  (SOS)" else "", fontSize = 16.sp)
                }
            }
        }
    }
}
