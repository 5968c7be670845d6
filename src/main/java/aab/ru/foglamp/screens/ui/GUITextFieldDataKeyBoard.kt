/*
 * Lists the three keyboard kinds a text field can request.
 */
package aab.ru.foglamp.screens.ui

enum class GUITextFieldDataKeyBoard {
    KB_TEXT, KB_DECIMAL, KB_NUMBER,
}
