/*
 * Renders one row of an edit dialog's lazy list: a full-width EditText followed by an 8 dp gap, or
 * nothing at all when the item is hidden.
 */
package aab.ru.foglamp.screens.ui

import aab.ru.foglamp.screens.ui.themes.IUITheme
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun LazyItemScope.EditDialogItemContent(
    index: Int,
    items: List<GUITextFieldData>,
    themeApp: IUITheme,
    itemsList: MutableState<List<GUITextFieldData>>
) {
    val item = items[index]
    if (item.visible) {
        EditText(
            themeApp, Modifier.fillMaxWidth(), item, remember(itemsList) {
                EditDialogItemUpdater(itemsList)
            }
        )
        Spacer(Modifier.height(8.dp))
    }
}
