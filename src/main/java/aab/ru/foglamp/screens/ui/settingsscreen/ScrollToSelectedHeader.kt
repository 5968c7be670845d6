/*
 * Scrolls the list to center the header whose id equals selectedIdHeader, using that item's stored
 * position as the list index.
 */
package aab.ru.foglamp.screens.ui.settingsscreen

import aab.ru.foglamp.models.FogLampOptionItem
import aab.ru.foglamp.models.FogLampOptionItemType
import aab.ru.foglamp.screens.ui.animateScrollToItemCenter

import androidx.compose.foundation.lazy.LazyListState

suspend fun scrollToSelectedHeader(
    listHeader: List<FogLampOptionItem>,
    listState: LazyListState,
    selectedIdHeader: FogLampOptionItemType
) {
    // No match means no scroll; with duplicates, the first wins.
    val item = listHeader.find { it.id == selectedIdHeader } ?: return
    listState.animateScrollToItemCenter(item.position)
}
