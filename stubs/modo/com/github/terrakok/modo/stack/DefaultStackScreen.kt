// Stand-in for the Modo navigation library's stack package (com.github.terrakok.modo.stack):
// DefaultStackScreen, a screen that owns a stack and draws its top screen.
package com.github.terrakok.modo.stack

import android.os.Parcel
import android.os.Parcelable
import androidx.activity.compose.BackHandler
import androidx.activity.compose.LocalOnBackPressedDispatcherOwner
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.currentRecomposeScope
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.ui.Modifier
import com.github.terrakok.modo.Screen
import com.github.terrakok.modo.ScreenKey

class DefaultStackScreen(
    private val navModel: StackNavModel,
) : Screen, StackNavContainer {

    override val screenKey: ScreenKey get() = navModel.screenKey

    override val navigationState: StackState get() = navModel.navigationState

    override fun setState(state: StackState) {
        navModel.navigationState = state
    }

    /**
     * Draws the top screen with LocalStackNavigation set to this stack. Each screen keeps its own
     * remembered and saveable state under its key while it stays in the stack; the system back
     * press pops the stack while more than one screen is on it.
     */
    @Composable
    override fun Content(modifier: Modifier) {
        val drawnState = navigationState
        // A screen may navigate while it is being drawn (e.g. replace in its Content). Compose does
        // not report that change when the stack was created in the same composition, so draw
        // again whenever the state after this pass is not the one just drawn.
        val recomposeScope = currentRecomposeScope
        SideEffect {
            if (navigationState !== drawnState) recomposeScope.invalidate()
        }
        val stack = drawnState.stack
        val top = stack.lastOrNull() ?: return

        val holder = rememberSaveableStateHolder()
        val seenKeys = remember { mutableSetOf<String>() }
        SideEffect {
            val live = stack.mapTo(HashSet()) { it.screenKey.value }
            val gone = seenKeys.filter { it !in live }
            gone.forEach(holder::removeState)
            seenKeys.removeAll(gone.toSet())
            seenKeys.addAll(live)
        }

        if (stack.size > 1 && LocalOnBackPressedDispatcherOwner.current != null) {
            BackHandler { back() }
        }

        CompositionLocalProvider(LocalStackNavigation provides this) {
            holder.SaveableStateProvider(top.screenKey.value) {
                top.Content(modifier)
            }
        }
    }

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeParcelable(navModel, flags)
    }

    companion object CREATOR : Parcelable.Creator<DefaultStackScreen> {
        override fun createFromParcel(parcel: Parcel): DefaultStackScreen {
            @Suppress("DEPRECATION")
            val model = parcel.readParcelable<StackNavModel>(StackNavModel::class.java.classLoader)!!
            return DefaultStackScreen(model)
        }

        override fun newArray(size: Int): Array<DefaultStackScreen?> = arrayOfNulls(size)
    }
}
