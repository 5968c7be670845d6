/*
 * Pairs a text with a result kind, and both subtypes pass it to info.
 */
package aab.ru.foglamp.models.ecarx

sealed class EcarxTypeError(val info: String) {
    data class Error(val text: String): EcarxTypeError(text)
    data class OK(val text: String): EcarxTypeError(text)
}
