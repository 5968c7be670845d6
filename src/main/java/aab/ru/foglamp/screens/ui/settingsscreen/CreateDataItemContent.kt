/*
 * Renders one row of a lazy list of option items: the index picks an item, drawn as a 96 dp
 * transparent card and then a thin divider. The whole card is a clickable surface with a themed
 * ripple, enabled only when the item is clickable, and it passes the full item to onItemClick,
 * which CreateDataItemRow also receives.
 */
package aab.ru.foglamp.screens.ui.settingsscreen

import aab.ru.foglamp.models.FogLampOptionItem
import aab.ru.foglamp.screens.ui.themes.IUITheme

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.ripple
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

class CreateDataItemContent(
    private val items: List<FogLampOptionItem>,
    private val themeApp: IUITheme,
    private val shape: RoundedCornerShape,
    private val onItemClick: (Any) -> Unit,
    private val menuItemRightPadding: Int,
    private val screenWidth: Float,
    private val screenHeight: Float,
    private val isPortrait: Boolean
) :
    @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // index must lie within items, otherwise this lookup throws.
        val item = items[index]
        val cardColors = CardDefaults.cardColors(
            containerColor = Color.Transparent,
            contentColor = themeApp.windowBackgroundWhiteBlueHeader,
            disabledContainerColor = themeApp.checkboxSquareDisabled,
            disabledContentColor = themeApp.checkboxSquareDisabled
        )
        // A zero-width transparent border shows no outline around the card.
        val border = BorderStroke(
            width = 0.dp,
            color = Color.Transparent
        )
        // clip comes before clickable, so the ripple is drawn inside the rounded shape.
        Card(
            modifier = Modifier
                .height(96.dp)
                .fillMaxWidth()
                .clip(shape)
                .clickable(
                    interactionSource = remember {
                        // remember keeps the same interaction source and ripple across
                        // recompositions, so press state is not lost mid-gesture.
                        MutableInteractionSource()
                    },
                    indication = remember {
                        ripple(
                            bounded = true,
                            color = themeApp.dialogButton
                        )
                    },
                    enabled = item.clickable
                ) { onItemClick.invoke(item) },
            shape = shape,
            colors = cardColors,
            border = border
        ) {
            // Screen sizes arrive as plain floats and are turned into dp here; the row gets the
            // same onItemClick as the card.
            CreateDataItemRow(
                menuItemRightPadding = menuItemRightPadding,
                item = item,
                theme = themeApp,
                screenWidth = screenWidth.dp,
                screenHeight = screenHeight.dp,
                onItemClick = onItemClick,
                isPortrait = isPortrait
            )
        }

        // Each item is followed by a 1 dp divider at half the theme divider's alpha.
        HorizontalDivider(
            modifier = Modifier,
            thickness = 1.dp,
            color = themeApp.divider.copy(alpha = 0.5f)
        )
    }
}
