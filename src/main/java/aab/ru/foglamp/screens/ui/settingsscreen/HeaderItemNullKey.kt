/*
 * Returns null for any argument, so nothing gets a key.
 */
package aab.ru.foglamp.screens.ui.settingsscreen

object HeaderItemNullKey :
    (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
