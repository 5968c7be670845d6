/*
 * Binds one option item to a click callback as a no-argument action that reports it.
 */
package aab.ru.foglamp.screens.ui.settingsscreen

import aab.ru.foglamp.models.FogLampOptionItem

private class CreateDataItemClick(
    private val onItemClick: (Any) -> Unit,
    private val item: FogLampOptionItem
) : Function0<Unit> {
    override fun invoke() {
        onItemClick(item)
    }
}
