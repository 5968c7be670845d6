/*
 * Holds a button's optional text and optional icon.
 */
package aab.ru.foglamp.screens.ui

import androidx.compose.ui.graphics.vector.ImageVector

data class ButtonData(
    val text: String?,
    val icon: ImageVector?,
)
