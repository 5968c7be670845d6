/*
 * Decodes relay values for the left, right and both lamps from JSON, ignoring any unknown keys.
 */
package aab.ru.foglamp.models.fog

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonIgnoreUnknownKeys

@Serializable
@JsonIgnoreUnknownKeys
data class FogLampStateRelay(
    @SerialName("Left")
    val left: Long = -1,
    @SerialName("Right")
    val right: Long = -1,
    @SerialName("Both")
    val both: Long = -1
)
