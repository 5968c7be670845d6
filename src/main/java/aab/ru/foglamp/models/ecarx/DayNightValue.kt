/*
 * Day/night mode values; Ecarx.carMode falls back to EMPTY when unreported.
 */
package aab.ru.foglamp.models.ecarx

sealed class DayNightValue {
    data object DAY : DayNightValue()
    data object NIGHT : DayNightValue()
    data object EMPTY : DayNightValue()
    data object UNKNOWN : DayNightValue()
}
