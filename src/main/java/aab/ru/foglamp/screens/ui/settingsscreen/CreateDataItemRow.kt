/*
 * Draws one settings row for a fog lamp option, with the name in a stretching left cell and the
 * value in a bold, right-aligned cell. The value's runtime type picks the widget. Strings and
 * other values become text, and a Boolean becomes a 56 dp icon. A Float becomes text, except for
 * the gear padding item, which gets a slider. Slider input goes back through onItemClick as a copy
 * of the item carrying the new value.
 */
package aab.ru.foglamp.screens.ui.settingsscreen

import aab.ru.foglamp.models.FogLampOptionItem
import aab.ru.foglamp.models.FogLampOptionItemType
import aab.ru.foglamp.screens.ui.Slider
import aab.ru.foglamp.screens.ui.themes.IUITheme
import aab.ru.foglamp.utils.isMultiline
import aab.ru.foglamp.utils.logE
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlin.math.abs

@Composable
internal fun ColumnScope.CreateDataItemRow(
    menuItemRightPadding: Int,
    item: FogLampOptionItem,
    theme: IUITheme,
    screenWidth: Dp,
    screenHeight: Dp,
    onItemClick: (Any) -> Unit,
    isPortrait: Boolean
) {
    Row(
        modifier = Modifier
            .fillMaxSize()
            .padding(
                start = 16.dp,
                top = 10.dp,
                end = menuItemRightPadding.dp,
                bottom = 10.dp
            ),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Index 0 is the label and index 1 the value; colour, weight, alignment and the trailing
        // spacer all depend on this order.
        val itemContent = listOf(
            item.name,
            item.value
        )
        val idParent: FogLampOptionItemType = item.idParent
        val id: FogLampOptionItemType = item.id
        val iconSize: Dp = 56.dp
        itemContent.forEachIndexed { index, content ->
            val isFirstCell = index == 0
            val colorFont = if (isFirstCell) {
                theme.actionBarDefaultTitle
            } else theme.windowBackgroundWhiteBlueHeader
            // Only the label takes weight 1, so it absorbs the spare width while the value keeps
            // its natural size.
            val itemModifier = if (isFirstCell) Modifier.weight(1f) else Modifier
            val title: String = when (content) {
                is String -> content

                is Float -> {
                    if (id == FogLampOptionItemType.ItemGearPadding) {
                        logE(this, "!!!Content f = $content")
                        // The upper bound is an eighth of the shorter screen side in dp; a 400 x
                        // 800 dp screen gives 0..50.
                        val range: ClosedFloatingPointRange<Float> =
                            0.0f..(minOf(screenWidth, screenHeight) / 2f / 4f).value
                        val itemContentModifier = itemModifier.weight(0.5f)
                        val contentString = (content).toInt().toString()
                        // The thumb position mirrors the stored value: with end 50 and value 10
                        // the thumb sits at 40, while the popup shows 10.
                        Slider(
                            themeApp = theme,
                            modifier = itemContentModifier,
                            value = abs(range.endInclusive - content),
                            popupText = contentString,
                            valueRange = range,
                            onValueChange = remember(range, onItemClick, item) {
                                { f: Float ->
                                    onItemClick(
                                        item.copy(
                                            value = abs(range.endInclusive -f)
                                        )
                                    )
                                }
                            }
                        )
                        // The slider replaces the text, so the Text and spacer for this cell are
                        // skipped.
                        return@forEachIndexed
                    }
                    content.toString()
                }

                is Boolean -> {
                    CreateIcon(
                        value = content,
                        color = colorFont,
                        modifier = itemModifier.size(iconSize)
                    )
                    return@forEachIndexed
                }

                null -> {
                    // Matching either id or idParent gives items under these types the empty icon
                    // too.
                    if (listOf(
                            FogLampOptionItemType.RootItemFogLamp,
                            FogLampOptionItemType.ItemReverse,
                            FogLampOptionItemType.ItemOnOffDayNight,
                            FogLampOptionItemType.ItemSetSerialNumber,
                            FogLampOptionItemType.ItemSetDateManufacture,
                            FogLampOptionItemType.ItemSetMAC
                        ).any { itemUIType ->
                            (itemUIType == id || itemUIType == idParent)
                        }
                    ) {
                        CreateIcon(
                            value = null,
                            modifier = itemModifier.size(iconSize),
                            color = colorFont
                        )
                        return@forEachIndexed
                    }
                    ""
                }

                else -> {
                    content.toString()
                }
            }
            // Portrait always uses headlineSmall; in landscape only a multiline label grows to
            // headlineLarge.
            val textStyle: TextStyle = when {
                isPortrait -> {
                    MaterialTheme.typography.headlineSmall
                }
                title.isMultiline() && isFirstCell -> {
                    MaterialTheme.typography.headlineLarge
                }
                else -> {
                    MaterialTheme.typography.headlineMedium
                }
            }
            Text(
                text = title,
                modifier = itemModifier,
                color = colorFont,
                fontWeight = if (isFirstCell) null else FontWeight.Bold,
                textAlign = if (isFirstCell) TextAlign.Start else TextAlign.End,
                overflow = TextOverflow.Ellipsis,
                maxLines = 2,
                style = textStyle
            )
            // Reached only when the label is drawn as text, because the early returns skip the
            // gap.
            if (index == 0) Spacer(modifier = Modifier.width(12.dp))
        }
    }
}
