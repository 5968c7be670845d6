/*
 * Renders one header chip in a row of option items for a given index. It looks up the item and
 * decides whether it is highlighted by comparing its id with the selected type. It then picks a
 * background, a selected background and a text style for that state, and draws a ChipContent under
 * a supplied ripple configuration. A fixed-width spacer follows every chip except the one whose
 * position is the last index of listHeader. Taps go back to the caller through onItemClick with
 * the tapped item.
 */
package aab.ru.foglamp.screens.ui.settingsscreen

import aab.ru.foglamp.models.FogLampOptionItem
import aab.ru.foglamp.models.FogLampOptionItemType
import aab.ru.foglamp.screens.ui.themes.IUITheme
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.LocalRippleConfiguration
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RippleConfiguration
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp

/**
 * Implements a composable function type taking a LazyItemScope and an index, so an instance can be
 * passed wherever such per-index item content is expected.
 */
internal class HeaderItemContent(
    private val items: List<FogLampOptionItem>,
    private val selectedIdHeader: FogLampOptionItemType,
    private val themeApp: IUITheme,
    private val rippleConfiguration: RippleConfiguration,
    private val listHeader: List<FogLampOptionItem>,
    private val padding: Dp,
    private val onItemClick: (item: FogLampOptionItem) -> Unit
): @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // Throws IndexOutOfBoundsException when index lies outside items.
        val item = items.get(index)
        val childText = item.name
        // Several items sharing the selected id would all be drawn as selected.
        val isSelected = selectedIdHeader == item.id
        // Selected chips get a transparent background, dialogLineProgressBackground as the
        // selected container and bold headlineLarge in the header colour; others get
        // chats_actionBackground at 5% and 10% alpha and headlineMedium in the subtitle colour.
        val (colorRowHeaderBackground, colorRowHeaderButton,
            styleRowHeader) =
            if (isSelected) Triple(
                Color.Transparent,
                themeApp.dialogLineProgressBackground,
                MaterialTheme.typography.headlineLarge.copy(
                    color = themeApp.windowBackgroundWhiteBlueHeader,
                    fontWeight = FontWeight.Bold)
            )
            else Triple(
                themeApp.chats_actionBackground.copy(alpha = 0.05f),
                themeApp.chats_actionBackground.copy(alpha = 0.10f),
                MaterialTheme.typography.headlineMedium.copy(
                    color = themeApp.actionBarDefaultSubtitle)
            )
        CompositionLocalProvider(LocalRippleConfiguration provides rippleConfiguration) {
            // The trailing () invokes the built ChipContent inside the provider, so its ripples
            // use rippleConfiguration.
            ChipContent(
                themeApp = themeApp,
                containerColor = colorRowHeaderBackground,
                selectedContainerColor = colorRowHeaderButton,
                selected = isSelected,
                onItemClick = { onItemClick(item) },
                item = item,
                text = childText,
                textStyle = styleRowHeader,
            )()
        }
        // Compares position, not index, with listHeader's last index: with four headers lastIndex
        // is 3, so only the item at position 3 gets no trailing gap, while an empty listHeader
        // gives -1 and every chip gets one.
        if (item.position != listHeader.lastIndex) {
            Spacer(modifier = Modifier
                .fillMaxHeight()
                .width(padding))
        }
    }
}
