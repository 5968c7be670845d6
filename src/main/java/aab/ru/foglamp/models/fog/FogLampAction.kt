/*
 * Groups a FogLampCommandType with its string parameters as one immutable value.
 */
package aab.ru.foglamp.models.fog

data class FogLampAction(
    val fogLampCommandType: FogLampCommandType,
    val params: List<String>
)
