/*
 * Navigation data for one screen: a root flag, a title, and an icon with a description.
 */
package aab.ru.foglamp.models

import androidx.annotation.StringRes
import androidx.compose.ui.graphics.vector.ImageVector

data class ScreenInfoNavigation(
    val isRoot: Boolean,
    @StringRes val title: Int,
    val iconID: ImageVector,
    @StringRes val contentDescriptionID: Int,
)
