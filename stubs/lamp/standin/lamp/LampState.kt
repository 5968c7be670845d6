// Stand-in for the fog-lamp controller's state and its JSON status frame (FogLamp in models/fog).
package standin.lamp

import java.util.zip.CRC32
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

/**
 * Everything the lamp reports. Immutable: the stand-in swaps in a changed copy, so a test reads a
 * consistent snapshot from [LampStandIn.state]. The defaults are the stand-in's factory settings:
 * speed and angle are the app's defaults (UserPreferences.arrSpeed / arrAngle); the other values
 * are picked inside the ranges the app's settings screen allows.
 */
data class LampState(
    val left: Boolean = false,
    val right: Boolean = false,
    val both: Boolean = false,
    val serialNumber: String = "FL00000001",
    val date: String = "01.01.2024",
    val version: String = "1.0.0",
    val mac: String = "24:6F:28:AA:BB:CC",
    val macMemory: String = "",
    val delayOffRelay: Int = 5,
    val angleWheel: List<Int> = listOf(90, 60, 30),
    val speed: List<Int> = listOf(20, 30, 40),
    val reverse: Boolean = false,
    val night: Boolean = false,
    val delayReconnect: Int = 30,
    val countReconnect: Int = 5,
    val ssid: String = "FogLamp",
    val password: String = "foglamp123",
    val wiFiStatus: String = "3",
    val ip: String = "127.0.0.1",
    val ipAp: String = "10.10.0.1",
    val protocol: Long = 1,
    val rssi: Long = -50,
    val freeHeap: Long = 40000,
    val maxFreeBlockSize: Long = 30000,
    val heapFragmentation: Long = 5,
) {
    /** The settings SetDefault (0x8000) restores, taken from [factory]; relays, device and Wi-Fi stay. */
    fun withDefaultSettings(factory: LampState) = copy(
        delayOffRelay = factory.delayOffRelay, angleWheel = factory.angleWheel, speed = factory.speed,
        reverse = factory.reverse, night = factory.night,
        delayReconnect = factory.delayReconnect, countReconnect = factory.countReconnect,
    )

    /**
     * The status as the app decodes it into FogLamp (key names from the @SerialName annotations).
     * FreeStatus.CRC32 follows the binary status rule (FogLamp.bytesToJson): the CRC32 of the frame
     * with that field zeroed, here the JSON text with "CRC32":0.
     */
    fun toJson(): JsonObject {
        val crc = CRC32().apply { update(toJson(0).toString().toByteArray()) }.value
        return toJson(crc)
    }

    private fun toJson(crc32: Long): JsonObject = buildJsonObject {
        putJsonObject("StateRelay") {
            put("Left", left.bit); put("Right", right.bit); put("Both", both.bit)
        }
        putJsonObject("Device") {
            put("SerialNumber", serialNumber); put("Date", date); put("Version", version)
            put("MAC", mac); put("MACMemory", macMemory)
        }
        putJsonObject("Settings") {
            put("DelayOffRelay", delayOffRelay)
            putJsonArray("AngleWheel") { angleWheel.forEach { add(it) } }
            putJsonArray("Speed") { speed.forEach { add(it) } }
            put("Reverse", reverse.bit); put("Night", night.bit)
            put("DelayReconnect", delayReconnect); put("CountReconnect", countReconnect)
            put("SSID", ssid); put("Password", password)
        }
        putJsonObject("Connect") {
            put("WiFiStatus", wiFiStatus); put("IP", ip); put("IPAP", ipAp)
        }
        putJsonObject("FreeStatus") {
            put("CRC32", crc32); put("Protocol", protocol); put("Rssi", rssi); put("FreeHeap", freeHeap)
            put("MaxFreeBlockSize", maxFreeBlockSize); put("HeapFragmentation", heapFragmentation)
        }
    }

    private val Boolean.bit get() = if (this) 1 else 0
}
