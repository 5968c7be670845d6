/*
 * Adapts a per-item content-type lambda into an index lookup over items.
 */
package aab.ru.foglamp.screens.ui

class ListDialogItemsContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? =
        contentType(items[index])
}
