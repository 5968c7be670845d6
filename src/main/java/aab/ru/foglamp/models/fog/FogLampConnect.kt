/*
 * Decodes the connection JSON keys WiFiStatus, IP and IPAP into strings, skipping unknown keys and
 * leaving absent ones empty.
 */
package aab.ru.foglamp.models.fog

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonIgnoreUnknownKeys

@Serializable
@JsonIgnoreUnknownKeys
data class FogLampConnect(
    @SerialName("WiFiStatus")
    val wiFiStatus: String = "",
    @SerialName("IP")
    val ip: String = "",
    @SerialName("IPAP")
    val ipAp: String = "",
)
