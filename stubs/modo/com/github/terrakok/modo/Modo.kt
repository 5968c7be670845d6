// Stand-in for the Modo navigation library (com.github.terrakok.modo): Modo.rememberRootScreen
// and the root holder it returns, written from the app's callers only.
package com.github.terrakok.modo

import android.app.Activity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

object Modo {
    /**
     * Builds the root screen once per activity and keeps it across recompositions. The state is
     * not saved across process death.
     */
    @Composable
    fun <T : Screen> rememberRootScreen(activity: Activity, rootScreenFactory: () -> T): ModoRoot<T> =
        remember(activity) { ModoRoot(rootScreenFactory()) }
}

/** Holds the screen the factory built and draws it. */
class ModoRoot<T : Screen>(val screen: T) {
    @Composable
    fun Content(modifier: Modifier = Modifier) {
        screen.Content(modifier)
    }
}
