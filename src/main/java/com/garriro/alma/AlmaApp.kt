package com.garriro.alma

import android.app.Application
import android.util.Log
import kotlin.concurrent.thread

/**
 * Application entry — brings up the app-wide singletons ([CallManager],
 * [Memory] and, off the main thread, [Llm]).
 */
class AlmaApp : Application() {
    override fun onCreate() {
        super.onCreate()
        // Called outside any try, so an exception here propagates out of onCreate, unlike the
        // Memory and Llm setup below.
        CallManager.init(this)
        // A failing Memory setup is logged and does not stop the app.
        try {
            Memory.init(this)
        } catch (t: Throwable) {
            Log.e("AlmaApp", "Memory.init failed", t)
        }
        // Llm setup runs on a background thread; failures are logged only.
        thread {
            try {
                // This may still be running after onCreate returns.
                Llm.init(this)
            } catch (t: Throwable) {
                Log.e("AlmaApp", "Llm.init failed", t)
            }
        }
    }
}
