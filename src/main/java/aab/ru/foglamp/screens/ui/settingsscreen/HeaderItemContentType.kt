/*
 * Turns an item-based content-type function into the index-based form a lazy list takes, looking
 * items up by index.
 */
package aab.ru.foglamp.screens.ui.settingsscreen

import aab.ru.foglamp.models.FogLampOptionItem

class HeaderItemContentType(
    private val contentType: (FogLampOptionItem) -> Any,
    private val items: List<FogLampOptionItem>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
