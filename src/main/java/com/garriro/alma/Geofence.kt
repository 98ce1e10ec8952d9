package com.garriro.alma

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import androidx.core.content.ContextCompat

/**
 * Distance-based geofence: if the elder's Alma moves > 200 m from where it
 * first stood, call Family.reportGeofence. Self-contained GPS sentinel
 * (first fix = home) with hysteresis so it doesn't spam while outside.
 * Needs ACCESS_FINE_LOCATION.
 */
object Geofence {
    private const val RADIUS_M = 200f
    private var home: Location? = null
    private var outside = false
    private var started = false

    fun start(context: Context) {
        // started is set only after requestLocationUpdates succeeds, so a call without permission
        // or GPS can be retried later.
        if (started) return
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
            != PackageManager.PERMISSION_GRANTED
        ) return
        val lm = context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager ?: return
        if (!lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) return
        val listener = LocationListener { loc -> onFix(loc) }
        runCatching {
            // Fixes arrive at most every 30 s and only after 50 m of movement.
            lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 30_000L, 50f, listener)
            started = true
        }
        // The listener is never removed.
    }

    private fun onFix(loc: Location) {
        val h = home
        // The first fix becomes home and is never reset.
        if (h == null) { home = loc; return }
        val d = h.distanceTo(loc)
        // Reports once per exit; a return within 200 m rearms it. Example: 250 m reports 250, 300
        // m stays silent, 150 m rearms.
        if (d > RADIUS_M && !outside) {
            outside = true
            Family.reportGeofence(d.toInt())
        } else if (d <= RADIUS_M) {
            outside = false
        }
    }
}
