/*
 * Decodes device identity JSON into strings, ignoring unknown keys and defaulting absent ones to
 * empty; only the MAC field is validated.
 */
package aab.ru.foglamp.models.fog

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonIgnoreUnknownKeys
import kotlin.text.Regex

@Serializable
@JsonIgnoreUnknownKeys
data class FogLampDevice(
    @SerialName("SerialNumber")
    val serialNumber: String = "",
    @SerialName("Date")
    val date: String = "",
    @SerialName("Version")
    val version: String = "",
    @SerialName("MAC")
    val mac: String = "",
    @SerialName("MACMemory")
    val macMemory: String = "",
) {
    /**
     * Needs six hex pairs joined by colons or hyphens, and these may mix, so AA:BB-CC:DD:EE:FF
     * passes.
     */
    fun isValidMAC(): Boolean = Regex("^([0-9a-fA-F]{2}[:-]){5}([0-9a-fA-F]{2})$").matches(mac)
}
