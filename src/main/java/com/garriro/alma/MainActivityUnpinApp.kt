/*
 * Adapts the activity into a no-argument function that runs its unpinApp method.
 */
package com.garriro.alma

internal class MainActivityUnpinApp(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        activity.unpinApp()
    }
}
