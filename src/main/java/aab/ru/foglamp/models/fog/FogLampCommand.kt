/*
 * Decodes JSON into a command code and string values, then stamps a local update time. getInstance
 * returns null on any decode failure, while getInstanceDefault stamps a successful result with
 * sysCurrentTime and otherwise returns command -1 with no values.
 */
package aab.ru.foglamp.models.fog

import aab.ru.foglamp.models.sysCurrentTime
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonIgnoreUnknownKeys

@Serializable
@JsonIgnoreUnknownKeys
data class FogLampCommand(
    val command: Long,
    val value: List<String>,
    @Transient val lastUpdate: Long = 0L,
){
    companion object {
        fun getInstance(json: String): FogLampCommand? {
            return try{
                Json.decodeFromString<FogLampCommand>(json)
            }catch (e:Exception){
                null
            }
        }
        fun getInstanceDefault(json: String): FogLampCommand {
            return getInstance(json)?.copy(
                lastUpdate = sysCurrentTime,
            )?:FogLampCommand(command = -1L, value = emptyList())
        }
    }
}
