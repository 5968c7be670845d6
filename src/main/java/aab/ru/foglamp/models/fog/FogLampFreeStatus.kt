/*
 * Holds a device status parsed from JSON: keys map through SerialName, unknown keys are ignored,
 * and absent fields default to -1, or to null for Rssi.
 */
package aab.ru.foglamp.models.fog

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonIgnoreUnknownKeys

@Serializable
@JsonIgnoreUnknownKeys
data class FogLampFreeStatus(
    @SerialName("CRC32") val crc32: Long = -1,
    @SerialName("Protocol") val protocol: Long = -1,
    @SerialName("Rssi") val rssi: Long? = null,
    @SerialName("FreeHeap") val freeHeap: Long = -1,
    @SerialName("MaxFreeBlockSize") val maxFreeBlockSize: Long = -1,
    @SerialName("HeapFragmentation") val heapFragmentation: Long = -1,
)
