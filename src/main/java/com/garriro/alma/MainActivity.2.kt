package com.garriro.alma

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay

private const val PIN_APP = "pin_app"
private const val DIALER_OPT_OUT = "dialer_opt_out"

private const val ROLE_HANDOVER_MS = 3000L
private const val ROLE_POLL_MS = 200L

private val CallGreen = Color(0xFF2E7D32) // the Call tile's green
private val Slate = Color(0xFF455A64)

@Composable
private fun SplashScreen(onDone: () -> Unit) {
    // Keyed on Unit, the delay runs once per entry into composition. Recomposition does not
    // restart it, so onDone fires once after 2.2 s.
    LaunchedEffect(Unit) { delay(2200); onDone() }
    Box(Modifier.fillMaxSize().background(alma.page).padding(32.dp), contentAlignment = Alignment.Center) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Image(painterResource(R.drawable.alma), "Alma", Modifier.fillMaxWidth(0.8f), contentScale = ContentScale.Fit)
            Spacer(Modifier.height(24.dp))
            Text("ALMA", fontSize = 48.sp, fontWeight = FontWeight.Bold, color = alma.onBlue)
        }
    }
}

@Composable
private fun HomeScreen(
    onCall: () -> Unit,
    onAlma: () -> Unit,
    onPhotos: () -> Unit,
    onNews: () -> Unit,
    onMusic: () -> Unit,
    onRadio: () -> Unit,
    onSettings: () -> Unit,
) {
    // Three rows of two tiles, then the Call tile across the full width.
    Scaffold { pad ->
        Column(
            Modifier.fillMaxSize().padding(pad).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // Top row — Settings and Photos
            Row(
                Modifier.fillMaxWidth().weight(1f), horizontalArrangement = Arrangement.spacedBy(16.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Only this tile is tinted, so the settings icon is drawn entirely in the slate
                // colour.
                Tile("Ajustes", R.drawable.ic_settings, Slate, onClick = onSettings,
                    tint = Slate, modifier = Modifier.weight(1f).fillMaxHeight())
                Tile("Fotos", R.drawable.photos, Color(0xFFAD1457), onClick = onPhotos,
                    modifier = Modifier.weight(1f).fillMaxHeight())
            }
            // Middle row — Prensa and Canciones
            Row(
                Modifier.fillMaxWidth().weight(1f), horizontalArrangement = Arrangement.spacedBy(16.dp),
                verticalAlignment = Alignment.Top,
            ) {
                Tile("Prensa", R.drawable.news, Color(0xFFBF360C), onClick = onNews,
                    modifier = Modifier.weight(1f).fillMaxHeight())
                Tile("Canciones", R.drawable.music, Color(0xFF1565C0), onClick = onMusic,
                    modifier = Modifier.weight(1f).fillMaxHeight())
            }
            // Bottom row — Ràdio and Alma
            Row(
                Modifier.fillMaxWidth().weight(1f), horizontalArrangement = Arrangement.spacedBy(16.dp),
                verticalAlignment = Alignment.Top,
            ) {
                Tile("R\u00e0dio", R.drawable.radio, Color(0xFF6A1B9A), onClick = onRadio,
                    modifier = Modifier.weight(1f).fillMaxHeight())
                Tile("Alma", R.drawable.alma, Color(0xFF00695C), onClick = onAlma,
                    modifier = Modifier.weight(1f).fillMaxHeight())
            }
            // Calling app — dominant
            Tile("Llamar", R.drawable.phone, CallGreen, onClick = onCall,
                plate = CallGreen,
                labelSize = 32.sp,
                modifier = Modifier.fillMaxWidth().weight(1f))
        }
    }
}

/** A tile: a [RealButton] showing [image] on a [plate] backdrop, optionally
 *  tinted with [tint], with the clickable [label] underneath. Both share one
 *  interaction source, so tapping the label presses the button too. */
@Composable
private fun Tile(
    label: String,
    image: Int,
    hue: Color,
    modifier: Modifier,
    labelSize: TextUnit = 26.sp,
    tint: Color? = null,
    plate: Color = Color.White,
    onClick: () -> Unit,
) {
    // Remembered so the same source survives recomposition; a new one each time would drop the
    // pressed state in the middle of a press.
    val interaction = remember { MutableInteractionSource() }
    Column(modifier, verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        // The button takes the column's leftover height after the label and spacing, so the
        // one-line label always keeps its full height.
        RealButton(accentColor(hue), Modifier.fillMaxWidth().weight(1f), onClick, interaction) {
            // The 6 dp inset before clipping keeps the plate inside the border. 28 dp outer corner
            // minus 6 dp inset gives the 22 dp radius, so the plate's corners follow the button's
            // outline.
            Box(Modifier.fillMaxSize().padding(6.dp).clip(RoundedCornerShape(22.dp))
                .background(plate), contentAlignment = Alignment.TopStart) {
                // The visible label already names the tile, so the image has no content
                // description. With no tint the image keeps its own colours.
                Image(
                    painterResource(image), null,
                    Modifier.fillMaxSize().padding(8.dp),
                    contentScale = ContentScale.Fit,
                    colorFilter = tint?.let { ColorFilter.tint(it) },
                )
            }
        }
        // No indication is given, so the label draws no ripple of its own. Its press shows only
        // through the button, which reads the same source.
        Text(label, Modifier.clickable(interaction, null, onClick = onClick), color = alma.ink,
            fontSize = labelSize, fontWeight = FontWeight.Bold, maxLines = 1)
    }
}

/** A large bordered button that shrinks, sinks and takes a faint accent face while pressed. */
@Composable
fun RealButton(
    accent: Color,
    modifier: Modifier,
    onClick: () -> Unit,
    interaction: MutableInteractionSource = remember { MutableInteractionSource() },
    content: @Composable () -> Unit,
) {
    val pressed by interaction.collectIsPressedAsState()
    val scale by animateFloatAsState(if (pressed) 0.96f else 1f, label = "scale")
    // At 0.16 alpha the accent only faintly colours the face while pressed, and the border stays
    // the strong accent.
    val face by animateColorAsState(if (pressed) accent.copy(alpha = 0.16f) else alma.face, label = "face")
    Surface(
        onClick = onClick,
        modifier = modifier.heightIn(min = 96.dp).graphicsLayer {
            scaleX = scale
            scaleY = scale
        },
        shape = RoundedCornerShape(28.dp),
        color = face,
        shadowElevation = if (pressed) 1.dp else 6.dp,
        border = BorderStroke(if (pressed) 5.dp else 3.dp, accent),
        interactionSource = interaction,
        content = content,
    )
}
