/*
 * Adapts the activity into a (String) -> Unit that passes each phone number to its call method.
 */
package com.garriro.alma

private class MainActivityCall(private val activity: MainActivity): (String) -> Unit {
    override fun invoke(phoneNumber: String) {
        activity.call(phoneNumber)
    }
}
