// Stand-in for the Modo navigation library's stack package (com.github.terrakok.modo.stack):
// StackState, StackNavContainer, forward / back / replace and LocalStackNavigation, written from
// the app's callers only.
package com.github.terrakok.modo.stack

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import com.github.terrakok.modo.Screen

/** The screens of a stack, bottom first; the last one is the one on top and drawn. */
data class StackState(val stack: List<Screen>)

/** Something that owns a screen stack and can be navigated. */
interface StackNavContainer {
    /** Current state; backed by snapshot state, so composables reading it recompose on change. */
    val navigationState: StackState

    /** Replaces the whole state. */
    fun setState(state: StackState)
}

/** Pushes [screen] (and then [screens]) on top. */
fun StackNavContainer.forward(screen: Screen, vararg screens: Screen) {
    setState(StackState(navigationState.stack + screen + screens))
}

/** Pops the top screen; the last remaining screen is never popped. */
fun StackNavContainer.back() {
    val stack = navigationState.stack
    if (stack.size > 1) setState(StackState(stack.dropLast(1)))
}

/** Replaces the top screen with [screen] (and then [screens]); on an empty stack just pushes. */
fun StackNavContainer.replace(screen: Screen, vararg screens: Screen) {
    setState(StackState(navigationState.stack.dropLast(1) + screen + screens))
}

/** The stack container that draws the current screen; provided by DefaultStackScreen. */
val LocalStackNavigation: ProvidableCompositionLocal<StackNavContainer> =
    staticCompositionLocalOf { error("LocalStackNavigation: no stack container provided") }
