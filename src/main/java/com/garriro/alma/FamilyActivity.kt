/*
 * Activity for the family's phone; it shows FamilyScreen inside AlmaTheme and keeps no state of
 * its own.
 */
package com.garriro.alma

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent

/** The family's side, launched on the family's phone: shows [FamilyScreen]. */
class FamilyActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { AlmaTheme { FamilyScreen() } }
    }
}
