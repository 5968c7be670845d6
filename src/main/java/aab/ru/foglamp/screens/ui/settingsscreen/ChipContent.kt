/*
 * Draws one selectable filter chip for an option item; the object itself is the composable lambda,
 * so callers invoke it to emit the chip with the colors, text and selection fixed at construction.
 */
package aab.ru.foglamp.screens.ui.settingsscreen

import aab.ru.foglamp.models.FogLampOptionItem
import aab.ru.foglamp.screens.ui.themes.IUITheme

import androidx.compose.foundation.BorderStroke
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

class ChipContent(
    private val themeApp: IUITheme,
    private val containerColor: Color,
    private val selectedContainerColor: Color,
    private val selected: Boolean,
    private val onItemClick: (Any) -> Unit,
    private val item: FogLampOptionItem,
    private val text: String,
    private val textStyle: TextStyle
) :
    @Composable() () -> Unit {
    @Composable
    override fun invoke() {
        // The outline uses the theme's action background at 40% alpha, keeping it faint over
        // either container color.
        val border = BorderStroke(
            width = 1.dp,
            color = themeApp.chats_actionBackground.copy(
                0.4f
            )
        )

        // Only the container colors are overridden; FilterChip shows selectedContainerColor when
        // selected is true.
        val filterChipColors = FilterChipDefaults.filterChipColors(
            containerColor = containerColor,
            selectedContainerColor = selectedContainerColor
        )

        // A click reports item.id, not the item itself, to onItemClick; the label stays on one
        // line with an ellipsis.
        FilterChip(
            selected = selected,
            onClick = { onItemClick.invoke(item.id) },
            label = {
                Text(
                    text = text,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    style = textStyle
                )
            },
            colors = filterChipColors,
            border = border
        )
    }
}
