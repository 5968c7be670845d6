/*
 * Two constants, Option and Background, with no data or behavior.
 */
package aab.ru.foglamp.screens.ui

enum class MultiSelectorOption {
    Option,
    Background
}
