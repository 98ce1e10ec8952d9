/*
 * Adapts the activity into a no-argument function that runs unsetDefaultDialer.
 */
package com.garriro.alma

internal class MainActivityUnsetDefaultDialer(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        activity.unsetDefaultDialer()
    }
}
