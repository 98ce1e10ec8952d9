package com.garriro.alma

import android.Manifest
import android.app.role.RoleManager
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.provider.Settings
import android.telecom.TelecomManager
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.core.content.ContextCompat
import androidx.navigation3.runtime.NavKey
import androidx.navigation3.runtime.entryProvider
import androidx.navigation3.runtime.rememberNavBackStack
import androidx.navigation3.ui.NavDisplay
import kotlin.concurrent.thread
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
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

/**
 * Alma entry point: splash, then the Navigation 3 destinations. Also manages
 * the default-dialer role and kiosk (pin) mode.
 */
class MainActivity : ComponentActivity() {
    private val voice by lazy { VoiceAlma(this, ::openScreen) }

    /** Debug builds only: injects test text into the voice pipeline. */
    private val testSay = object : BroadcastReceiver() {
        override fun onReceive(ctx: Context?, intent: Intent?) {
            intent?.getStringExtra("text")?.let { voice.injectForTest(it) }
        }
    }
    private var pendingCall: String? = null
    private var addDest: ((NavKey) -> Unit)? = null
    private val pinned = mutableStateOf(true)
    /** Whether this app holds the default-dialer role; shown in the settings
     *  screen to drive the Set / Unset default-dialer buttons. */
    private val defaultDialer = mutableStateOf(false)

    /**
     * Shared by ensurePermissions, call and sosCascade. The callback runs after every request,
     * whatever was granted, so a pending number is placed even if CALL_PHONE was denied; place
     * then falls back to ACTION_DIAL.
     */
    private val askPerms =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
            pendingCall?.let { place(it) }
            // Cleared after placing, so a later unrelated permission result does not redial.
            pendingCall = null
            // Picks up READ_CONTACTS if it was just granted.
            refreshContacts()
        }

    /** Default-dialer role consent (ROLE_DIALER). On result, refresh the flag
     *  and re-apply kiosk mode. */
    private val roleRequest =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            // Reads the real role state rather than the result code, because the user may dismiss
            // the dialog.
            defaultDialer.value = holdsDialerRole()
            applyKiosk()
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Load the shared roster first.
        RosterStore.init(this)
        Family.start(this)

        // Restore the pin setting before first draw.
        pinned.value = pinWanted

        setContent {
            AlmaTheme {
                var booted by remember { mutableStateOf(false) }
                if (!booted) {
                    SplashScreen { booted = true }
                } else {
                    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                        Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                            val back = rememberNavBackStack(Home)
                            // Republished after each composition. Until the splash finishes,
                            // addDest is null and openScreen's navigation is dropped.
                            SideEffect { addDest = { back.add(it) } }
                            NavDisplay(
                                backStack = back,
                                onBack = { back.removeLastOrNull() },
                                entryProvider = entryProvider {
                                    entry<Home>    { HomeScreen(
                                        onCalls = { back.add(CallDest) },
                                        onAlma  = { back.add(AlmaDest) },
                                        onPhotos = { back.add(PhotosDest) },
                                        onNews  = { back.add(NewsDest) },
                                        onMusic = { back.add(MusicDest) },
                                        onRadio = { back.add(RadioDest) },
                                        onSettings = { back.add(SettingsDest) },
                                    ) }
                                    entry<CallDest> { CallScreen(RosterStore.contacts, this@MainActivity::call, { back.removeLastOrNull() }, ::sosCascade) }
                                    entry<AlmaDest> { AlmaScreen(voice::start, voice::stop, { back.removeLastOrNull() }) }
                                    entry<PhotosDest> { PhotosScreen({ back.removeLastOrNull() }) }
                                    entry<NewsDest> { NewsScreen({ back.removeLastOrNull() }) }
                                    entry<MusicDest> { MusicStylesScreen({ back.add(MusicPlayDest(it.slug)) }, { back.removeLastOrNull() }) }
                                    entry<MusicPlayDest> { d ->
                                        MusicPlayScreen(d.style) { back.removeLastOrNull() }
                                    }
                                    entry<RadioDest> { RadioScreen { back.removeLastOrNull() } }
                                    entry<SettingsDest> {
                                        SettingsScreen(
                                            defaultDialer.value,
                                            this@MainActivity::setDefaultDialer, this@MainActivity::unsetDefaultDialer,
                                            pinned.value,
                                            this@MainActivity::pinApp, this@MainActivity::unpinApp,
                                            { back.removeLastOrNull() },
                                        )
                                    }
                                },
                            )
                        }
                    }
                }
            }
        }
        voice.init()

        // Debug builds only: test-text injector, exported so it can be
        // triggered from outside the app.
        if (applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0) {
            registerReceiver(testSay, IntentFilter("com.garriro.alma.TEST_SAY"),
                Context.RECEIVER_EXPORTED)
        }

        ensurePermissions()
        requestBatteryExemption()
        // Kiosk mode always goes through setDefaultDialer, which clears a stored opt-out and
        // re-enables the phone components.
        if (pinWanted) setDefaultDialer()       // kiosk: take the dialer role
        else if (!dialerOptOut) requestDialerRole()  // otherwise ask unless opted out
    }

    /**
     * The receiver is only registered in debug builds. Unregistering one that was never registered
     * throws, hence runCatching.
     */
    override fun onDestroy() { voice.shutdown(); runCatching { unregisterReceiver(testSay) }; super.onDestroy() }

    /** Opens the screen for the given command; posted to the UI thread. */
    fun openScreen(screen: Command.Screen) {
        val dest: NavKey = when (screen) {
            Command.Screen.CALLS -> CallDest
            // Voice "music" skips the style list and opens the player on the popurri style.
            Command.Screen.MUSIC -> MusicPlayDest(Popurri.slug)
            Command.Screen.RADIO -> RadioDest
            Command.Screen.PHOTOS -> PhotosDest
            Command.Screen.NEWS -> NewsDest
        }
        // Voice callbacks may arrive off the main thread, but the back stack must be changed on
        // the UI thread. A null addDest means the nav host has not composed yet, so the command is
        // ignored.
        runOnUiThread { addDest?.invoke(dest) }
    }

    // ---- default-dialer role ----
    /** Request becoming the phone app (ROLE_DIALER). Shows the system dialog. */
    private fun requestDialerRole() {
        // Cleared before any check, so the opt-out is dropped even when the role is already held
        // or unavailable.
        dialerOptOut = false
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val rm = getSystemService(RoleManager::class.java)
            if (rm != null && rm.isRoleAvailable(RoleManager.ROLE_DIALER)
                && !rm.isRoleHeld(RoleManager.ROLE_DIALER)
            ) {
                runCatching { roleRequest.launch(rm.createRequestRoleIntent(RoleManager.ROLE_DIALER)) }
            }
        } else {
            // Pre-Q: ask the system to make this app the default dialer.
            val tm = getSystemService(TelecomManager::class.java)
            if (tm != null && packageName != tm.defaultDialerPackage) {
                runCatching {
                    startActivity(
                        Intent(TelecomManager.ACTION_CHANGE_DEFAULT_DIALER)
                            .putExtra(TelecomManager.EXTRA_CHANGE_DEFAULT_DIALER_PACKAGE_NAME, packageName)
                    )
                }
            }
        }
    }

    /** SOS tap → cascade call: SOS contact first, then every other starred
     *  contact. Needs CALL_PHONE; without it, asks for the permission and
     *  calls the SOS contact on the result. */
    private fun sosCascade() {
        val sos = RosterStore.contacts.firstOrNull { it.sos }
        if (sos == null) {
            Toast.makeText(this, getString(R.string.sos_unset),
                Toast.LENGTH_LONG).show()
            return
        }
        // The SOS contact comes first, then the other starred contacts in roster order. The SOS
        // contact is filtered out so it is not called twice.
        val queue = listOf(sos.phone) +
            RosterStore.contacts.filter { it.starred && !it.sos }.map { it.phone }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE)
            == PackageManager.PERMISSION_GRANTED) {
            CallManager.beginCascade(this, queue)
        } else {
            // Only the SOS number is kept. After the permission result a single call is placed,
            // not the cascade.
            pendingCall = sos.phone
            askPerms.launch(arrayOf(Manifest.permission.CALL_PHONE))
        }
    }

    /** Anti-Doze exemption — REQUEST_IGNORE_BATTERY_OPTIMIZATIONS shows a
     *  system dialog. Only asks while not exempt. */
    private fun requestBatteryExemption() {
        val pm = getSystemService(PowerManager::class.java)
        // Returns early once exempt, so the dialog is shown on each create only while the
        // exemption is missing.
        if (pm == null || pm.isIgnoringBatteryOptimizations(packageName)) return
        runCatching {
            startActivity(
                Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                    Uri.parse("package:$packageName"))
            )
        }
    }

    /**
     * Re-applied whenever the activity becomes visible, so returning from a system screen restores
     * kiosk state.
     */
    override fun onStart() { super.onStart(); applyKiosk() }

    override fun onResume() {
        super.onResume()
        // Reloads device contacts on every resume so edits made elsewhere show up.
        refreshContacts()
        Geofence.start(this)
        // The role can change outside the app — keep the flag current.
        defaultDialer.value = holdsDialerRole()
        // If a call is live, show the InCallActivity.
        if (CallManager.inCall.value) {
            // Brings the in-call screen forward when returning to the app during a live call.
            startActivity(Intent(this, InCallActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
    }

    private fun holdsDialerRole(): Boolean =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // A missing RoleManager counts as not holding the role.
            getSystemService(RoleManager::class.java)?.isRoleHeld(RoleManager.ROLE_DIALER) == true
        } else packageName == getSystemService(TelecomManager::class.java)?.defaultDialerPackage

    /** Settings button: take the system phone role (ROLE_DIALER consent). */
    fun setDefaultDialer() {
        dialerComponents(true)   // alma's phone components usable again
        requestDialerRole()
    }

    /** Settings button: hand the phone role back. Pre-Q asks the system to
     *  switch to the stock dialer; otherwise (or if that fails) disables
     *  alma's phone components and waits for the role to be released. */
    fun unsetDefaultDialer() {
        dialerOptOut = true   // don't request the role again until set
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            val stock = stockDialerPackage()
            // isSuccess only means the settings screen opened, not that the user switched dialers.
            // On that path the components stay enabled and the flag is left for onResume to
            // refresh.
            if (stock != null && runCatching {
                    startActivity(
                        Intent(TelecomManager.ACTION_CHANGE_DEFAULT_DIALER)
                            .putExtra(TelecomManager.EXTRA_CHANGE_DEFAULT_DIALER_PACKAGE_NAME, stock)
                    )
                }.isSuccess
            ) return
        }
        // Disable alma's phone components, then poll (≤3s) for the role to go.
        dialerComponents(false)
        awaitRoleHandover(ROLE_HANDOVER_MS)
    }

    /**
     * Polls every 200 ms, counting down from the budget. With 3_000 it checks at 3000, 2800, … 200
     * and 0, which is 16 checks over 3 s. It only gives up when left reaches 0.
     */
    private fun awaitRoleHandover(left: Long) {
        defaultDialer.value = holdsDialerRole()
        // If the role is gone, stop polling. The components stay disabled until setDefaultDialer
        // re-enables them.
        if (!defaultDialer.value) return
        if (left > 0) { window.decorView.postDelayed({ awaitRoleHandover(left - ROLE_POLL_MS) }, ROLE_POLL_MS); return }
        // Role still held after the timeout: re-enable the components and
        // open the default-apps settings instead.
        dialerComponents(true)
        // Some devices have no default-apps screen; the failure falls through to the settings
        // root.
        runCatching { startActivity(Intent(Settings.ACTION_MANAGE_DEFAULT_APPS_SETTINGS)) }
            .onFailure {
                runCatching { startActivity(Intent(Settings.ACTION_SETTINGS)) }
            }
    }

    /** Enable or disable DialerActivity and the InCallService. */
    private fun dialerComponents(on: Boolean) {
        val state = if (on) PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                    else PackageManager.COMPONENT_ENABLED_STATE_DISABLED
        listOf(DialerActivity::class.java, AlmaInCallService::class.java).forEach { cls ->
            runCatching {
                // DONT_KILL_APP stops the system from killing this process while it changes its
                // own components.
                packageManager.setComponentEnabledSetting(
                    ComponentName(this, cls), state, PackageManager.DONT_KILL_APP)
            }
        }
    }

    /** The device's own dialer: the first system app other than alma that
     *  handles DIAL — the pre-Q handback target. */
    private fun stockDialerPackage(): String? =
        packageManager.queryIntentActivities(Intent(Intent.ACTION_DIAL), PackageManager.MATCH_DEFAULT_ONLY)
            .map { it.activityInfo.applicationInfo }
            .firstOrNull { it.packageName != packageName &&
                (it.flags and ApplicationInfo.FLAG_SYSTEM) != 0 }
            ?.packageName

    // ---- pin-app (kiosk) ----
    /** Settings button: re-pin (lock-task); takes the dialer role first if
     *  not held. */
    fun pinApp() {
        pinned.value = true
        pinWanted = true
        // Without the role, kiosk is applied later: by the roleRequest result on Q and above, or
        // by the next onStart.
        if (holdsDialerRole()) applyKiosk() else setDefaultDialer()
    }

    /** Settings button: unpin (exit lock-task, restore normal chrome) but keep
     *  holding the phone role. */
    fun unpinApp() {
        pinned.value = false
        pinWanted = false
        applyKiosk()
    }

    /** Enter or leave kiosk per the pin toggle, and sync the chrome. */
    private fun applyKiosk() {
        if (pinned.value) {
            Kiosk.immersive(this); Kiosk.enter(this)
        } else {
            Kiosk.exit(this); Kiosk.bars(this)
        }
    }

    // ---- user flags ----
    /** User explicitly unset the phone app — don't request the role again
     *  until a set clears it. */
    private var dialerOptOut: Boolean
        get() = prefs().getBoolean(DIALER_OPT_OUT, false)
        set(v) { prefs().edit().putBoolean(DIALER_OPT_OUT, v).apply() }

    private var pinWanted: Boolean
        get() = prefs().getBoolean(PIN_APP, true)
        set(v) { prefs().edit().putBoolean(PIN_APP, v).apply() }

    /**
     * Both user flags live in the private "alma" preferences file and are written asynchronously
     * with apply().
     */
    private fun prefs() = getSharedPreferences("alma", MODE_PRIVATE)

    // ---- contacts + permissions ----
    private fun refreshContacts() {
        // Loading runs on a worker thread. It is skipped entirely while READ_CONTACTS is missing.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS)
            == PackageManager.PERMISSION_GRANTED
        ) thread { RosterStore.loadDeviceContacts(applicationContext) }
    }

    private fun ensurePermissions() {
        val needed = listOf(
            Manifest.permission.CALL_PHONE,
            Manifest.permission.READ_CONTACTS,
            Manifest.permission.CAMERA,
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.ACCESS_FINE_LOCATION,
        ).filter {
            ContextCompat.checkSelfPermission(this, it) != PackageManager.PERMISSION_GRANTED
        }
        // Nothing is launched when every permission is held, so the askPerms callback does not run
        // here.
        if (needed.isNotEmpty()) askPerms.launch(needed.toTypedArray())
    }

    fun call(phone: String) {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE)
            == PackageManager.PERMISSION_GRANTED
        ) place(phone) else { pendingCall = phone; askPerms.launch(arrayOf(Manifest.permission.CALL_PHONE)) }
    }

    /**
     * The number is URI-encoded so characters such as # survive in the tel: URI.
     */
    private fun place(phone: String) {
        runCatching {
            startActivity(
                Intent(Intent.ACTION_CALL, Uri.parse("tel:${Uri.encode(phone)}"))
            )
        }.onFailure {  // direct call failed: fall back to the dialer
            startActivity(
                Intent(Intent.ACTION_DIAL, Uri.parse("tel:${Uri.encode(phone)}"))
            )
        }
    }
}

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
    onCalls: () -> Unit,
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
            Tile("Llamar", R.drawable.phone, CallGreen, onClick = onCalls,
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
