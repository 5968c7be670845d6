/*
 * Maps a settings payload from JSON with capitalised key names onto Kotlin properties, giving
 * every field a default.
 */
package aab.ru.foglamp.models.fog

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonIgnoreUnknownKeys

/**
 * Unknown JSON keys are skipped instead of failing decoding, and absent numeric fields decode as
 * -1 and absent lists as empty, so a missing value looks the same as an explicit -1.
 */
@Serializable
@JsonIgnoreUnknownKeys
data class FogLampSettings(
    @SerialName("DelayOffRelay")
    val delayOffRelay: Long = -1,
    @SerialName("AngleWheel")
    val angleWheel: List<Int> = emptyList(),
    @SerialName("Speed")
    val speed: List<Int> = emptyList(),
    @SerialName("Reverse")
    val reverse: Long = -1,
    @SerialName("Night")
    val night: Long = -1,
    @SerialName("DelayReconnect")
    val delayReconnect: Long = -1,
    @SerialName("CountReconnect")
    val countReconnect: Long = -1,
    @SerialName("SSID")
    val ssid: String = "",
    @SerialName("Password")
    val password: String = "",
)
