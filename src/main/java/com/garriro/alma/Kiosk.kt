/*
 * Pins the activity with lock-task mode and hides or restores the status and navigation bars,
 * using WindowInsetsController on Android 11 (R) and later and systemUiVisibility flags on older
 * releases.
 */
package com.garriro.alma

import android.app.Activity
import android.os.Build
import android.view.View
import android.view.WindowInsets
import android.view.WindowInsetsController

/**
 * Lock-task and system-bar helpers. Lock-task failures are ignored.
 */
object Kiosk {
    fun enter(activity: Activity) { runCatching { activity.startLockTask() } }
    fun exit(activity: Activity) { runCatching { activity.stopLockTask() } }
    fun immersive(activity: Activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // A null insetsController leaves the bars unchanged, with no fallback to the older
            // flags.
            activity.window.insetsController?.let {
                it.hide(WindowInsets.Type.statusBars() or WindowInsets.Type.navigationBars())
                // A swipe reveals the hidden bars only briefly, and they hide again on their own.
                it.systemBarsBehavior = WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            }
        } else {
            @Suppress("DEPRECATION")
            activity.window.decorView.systemUiVisibility =
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                    View.SYSTEM_UI_FLAG_FULLSCREEN or
                    // IMMERSIVE_STICKY gives the same swipe-to-peek behaviour on pre-R devices.
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        }
    }
    fun bars(activity: Activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Only the bars are shown again; the swipe behaviour set by immersive stays in place.
            activity.window.insetsController?.show(
                WindowInsets.Type.statusBars() or WindowInsets.Type.navigationBars(),
            )
        } else {
            @Suppress("DEPRECATION")
            activity.window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_VISIBLE
        }
    }
}
