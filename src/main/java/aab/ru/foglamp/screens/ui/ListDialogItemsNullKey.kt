/*
 * Function that ignores its argument and always returns null.
 */
package aab.ru.foglamp.screens.ui

val ListDialogItemsNullKey: (Any?) -> Any? = { null }
