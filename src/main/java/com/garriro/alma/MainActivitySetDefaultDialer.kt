/*
 * Adapts the activity into a no-argument function that runs setDefaultDialer.
 */
package com.garriro.alma

internal class MainActivitySetDefaultDialer(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        activity.setDefaultDialer()
    }
}
