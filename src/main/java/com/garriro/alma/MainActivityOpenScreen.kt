/*
 * Adapts the activity into a function that hands each screen to openScreen.
 */
package com.garriro.alma

internal class MainActivityOpenScreen(private val activity: MainActivity) : (Command.Screen) -> Unit {
    override fun invoke(screen: Command.Screen) {
        activity.openScreen(screen)
    }
}
