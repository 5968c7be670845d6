/*
 * Maps each index to key(items[index]); an out-of-range index throws.
 */
package aab.ru.foglamp.screens.ui

class EditDialogItemsKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? =
        key(items[index])
}
