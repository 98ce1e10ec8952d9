/*
 * Adapts the activity into a no-argument function that runs its pinApp method.
 */
package com.garriro.alma

internal class MainActivityPinApp(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        activity.pinApp()
    }
}
