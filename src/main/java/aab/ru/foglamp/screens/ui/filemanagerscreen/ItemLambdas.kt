package aab.ru.foglamp.screens.ui.filemanagerscreen

// Adapters that turn per-item key and content type functions into index-based ones for lazy lists
internal inline fun <T> List<T>.itemKey(
    noinline key: (item: T) -> Any
): ((index: Int) -> Any) =
    { index ->
        key(this[index])
    }

/**
 * With the default, every item maps to null, so all items share one content type.
 */
internal fun <T> List<T>.itemContentType(
    contentType: (item: T) -> Any? = defaultContentType
): (index: Int) -> Any? = { index -> contentType(this[index]) }

internal val defaultContentType: (item: Any?) -> Nothing? = { null }
