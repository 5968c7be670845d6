/*
 * Turns an item-key lambda into a lookup by list index.
 */
package aab.ru.foglamp.screens.ui.settingsscreen

private class CreateDataKeyFn(
    private val key: (Any) -> Any?,
    private val items: List<Any>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
