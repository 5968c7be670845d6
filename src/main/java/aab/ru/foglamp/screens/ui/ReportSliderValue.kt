/*
 * Passes the slider state's current float to onValueChange; the body itself never suspends.
 */
package aab.ru.foglamp.screens.ui

import androidx.compose.runtime.MutableFloatState

internal suspend fun reportSliderValue(
    onValueChange: (Float) -> Unit,
    sliderPosition: MutableFloatState
) {
    onValueChange(sliderPosition.floatValue)
}
