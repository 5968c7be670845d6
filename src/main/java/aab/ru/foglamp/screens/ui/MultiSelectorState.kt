/*
 * A multi-selector state contract: fractional selected index, corner percents, text colors, and a
 * scoped selection call.
 */
package aab.ru.foglamp.screens.ui

import androidx.compose.ui.graphics.Color
import kotlinx.coroutines.CoroutineScope

interface MultiSelectorState {
    val selectedIndex: Float
    val endCornerPercent: Int
    val startCornerPercent: Int
    val textColors: List<Color>

    fun selectOption(scope: CoroutineScope, index: Int)
}
