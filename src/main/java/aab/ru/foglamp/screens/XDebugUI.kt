/*
 * Declares one composable screen function whose four parameters all have defaults, so callers may
 * pass any subset of arguments or none.
 */
package aab.ru.foglamp.screens

import aab.ru.foglamp.models.fog.FogLamp
import aab.ru.foglamp.screens.ui.themes.IUITheme
import aab.ru.foglamp.screens.ui.themes.ThemeDefault

import androidx.compose.runtime.Composable

import kotlin.Pair

/**
 * Default arguments are evaluated on each call, so each call without a theme or lamp builds a new
 * ThemeDefault or FogLamp.
 */
@Composable
fun XDebugContent(
    themeApp: IUITheme = ThemeDefault(),
    wifiStatusState: Pair<String, Int> = Pair("Search", -1),
    fogLamp: FogLamp = FogLamp(),
    onButtonClick: (Any) -> Unit = {}
) {
}
