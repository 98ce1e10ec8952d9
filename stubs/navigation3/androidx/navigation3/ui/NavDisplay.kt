// Stand-in for androidx.navigation3:navigation3-ui's NavDisplay, which the registry doesn't serve.
// Written for this project with only what MainActivity calls: it shows the top entry of the back
// stack and hands the system back press to onBack while there is an entry to go back to.
package androidx.navigation3.ui

import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.navigation3.runtime.NavEntry

@Composable
fun <T : Any> NavDisplay(backStack: List<T>, onBack: () -> Unit, entryProvider: (key: T) -> NavEntry<T>) {
    BackHandler(enabled = backStack.size > 1, onBack = onBack)
    // An empty back stack shows nothing here, unlike NavDisplay, which throws.
    val top = backStack.lastOrNull() ?: return
    key(backStack.size, top) { entryProvider(top).Content() }
}
