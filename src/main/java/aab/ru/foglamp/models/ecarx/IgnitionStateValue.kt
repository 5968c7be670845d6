/*
 * Lists ignition states as a sealed set of singletons, so a when over them can be exhaustive.
 */
package aab.ru.foglamp.models.ecarx

sealed class IgnitionStateValue {
    data object ACC : IgnitionStateValue()
    data object DRIVING : IgnitionStateValue()
    data object START : IgnitionStateValue()
    data object LOCK : IgnitionStateValue()
    data object OFF : IgnitionStateValue()
    data object ON : IgnitionStateValue()
    /**
     * EMPTY and UNDEFINED are two distinct cases, not aliases.
     */
    data object EMPTY : IgnitionStateValue()
    data object UNDEFINED : IgnitionStateValue()
}
