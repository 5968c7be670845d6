/*
 * Models gear positions as a closed set of singletons; since the class is sealed, a when over a
 * gear can be exhaustive without an else branch.
 */
package aab.ru.foglamp.models.ecarx

// ====================================
// АВТОМОБИЛИ ECARX
// ====================================

sealed class GearValue {
    data object FIFTH : GearValue()
    data object SIXTH : GearValue()
    data object DRIVE : GearValue()
    data object FIRST : GearValue()
    data object FOURTH : GearValue()
    data object NEUTRAL : GearValue()
    data object PARK : GearValue()
    data object REVERSE : GearValue()
    data object SECOND : GearValue()
    data object THIRD : GearValue()
    data object EIGHTH : GearValue()
    data object SEVENTH : GearValue()
    data object NINTH : GearValue()
    data object TENTH : GearValue()
    /**
     * EMPTY and UNKNOWN sit beside the real gears, so an exhaustive when must handle both.
     */
    data object EMPTY : GearValue()
    data object UNKNOWN : GearValue()
}
