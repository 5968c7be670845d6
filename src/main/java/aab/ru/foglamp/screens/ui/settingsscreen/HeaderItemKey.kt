/*
 * Same index-to-item adapter, applied to a key function; index must be within items.
 */
package aab.ru.foglamp.screens.ui.settingsscreen

import aab.ru.foglamp.models.FogLampOptionItem

class HeaderItemKey(
    private val key: (FogLampOptionItem) -> Any,
    private val items: List<FogLampOptionItem>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return key(items[index])
    }
}
