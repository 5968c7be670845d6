/*
 * One popup menu row: a label, optional left and right icons with descriptions, an enabled flag,
 * an action (none by default) and an integer tag.
 */
package aab.ru.foglamp.models

import androidx.compose.ui.graphics.vector.ImageVector

data class PopupWindowMenuItem(
    val imageVector: ImageVector? = null,
    val contentDescription: String = "",
    val imageVectorRight: ImageVector? = null,
    val contentDescriptionRight: String = "",
    val enable: Boolean = true,
    val name: String,
    val menuActionType: MenuActionType = MenuActionType.MenuNone,
    val tag: Int = 1
)
