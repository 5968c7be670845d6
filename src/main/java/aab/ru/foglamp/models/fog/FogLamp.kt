/*
 * Decodes a fixed-layout binary status packet from a fog lamp device into a FogLamp and re-encodes
 * it as JSON, then exposes that state through display-ready getters. bytesToJson first checks the
 * CRC32 in the packet's first four bytes, then consumes the rest strictly in order through the
 * private readers, each of which removes the bytes it reads from a shared mutable list. The
 * getters turn raw numeric fields into strings, booleans or nulls, where negative numbers and
 * values other than 0 or 1 mean unknown.
 */
package aab.ru.foglamp.models.fog

import aab.ru.foglamp.utils.toUTF8
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.zip.CRC32
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonIgnoreUnknownKeys

/**
 * Unknown JSON keys are ignored on decode, and every property has a default, so partial JSON still
 * deserializes.
 */
@Serializable
@JsonIgnoreUnknownKeys
data class FogLamp(
    @SerialName("StateRelay")
    val stateRelay: FogLampStateRelay = FogLampStateRelay(),
    @SerialName("Device")
    val device: FogLampDevice = FogLampDevice(),
    @SerialName("Settings")
    val settings: FogLampSettings = FogLampSettings(),
    @SerialName("Connect")
    val connect: FogLampConnect = FogLampConnect(),
    @SerialName("FreeStatus")
    val freeStatus: FogLampFreeStatus = FogLampFreeStatus(),
    val init: Boolean = false,
    val ipDetected: String = "",
    val lastUpdate: Long = 0,
    val isError: Boolean = false,
    val textError: String = "",

    val jsonFogLampCommand: String = "",
) {
    /**
     * A negative value means unset, so it yields "" for display; for example -1 gives "" and 5
     * gives "5".
     */
    private fun checkValue(value: Long): String = if (value < 0) {
        ""
    } else {
        value.toString()
    }

    /**
     * Order and size matter: wifiInfo must be exactly [ssid, password] to match.
     */
    fun compareWiFi(wifiInfo: List<String>): Boolean =
        listOf(ssid, password) == wifiInfo

    val ssid: String
        get() = settings.ssid

    val password: String
        get() = settings.password

    val emptyWiFi: Boolean
        get() = ssid.isEmpty() or password.isEmpty()

    val delayOffRelay: String
        get() = checkValue(settings.delayOffRelay)

    val delayReconnect: String
        get() = checkValue(settings.delayReconnect)

    val countReconnect: String
        get() = checkValue(settings.countReconnect)

    val ssidPassword: String
        get() = "$ssid;$password"

    val mac: String
        get() = device.mac

    val macMemory: String
        get() = device.macMemory

    val serialNumber: String
        get() = device.serialNumber

    val version: String
        get() = device.version

    val date: String
        get() = device.date

    val rssi: String
        get() = "${freeStatus.rssi ?: ""}"

    val memoryInfo: String
        get() {
            val checkEmpty: Int = listOf(
                freeStatus.freeHeap,
                freeStatus.heapFragmentation,
                freeStatus.maxFreeBlockSize,
            ).count { it < 0 }

            // The result is blank only when all three values are negative; a single valid value
            // still prints every field, negatives included.
            return if (checkEmpty == 3) {
                ""
            } else {
                "${freeStatus.freeHeap} | ${freeStatus.heapFragmentation} | ${freeStatus.maxFreeBlockSize}"
            }
        }

    /**
     * Returns null if settings.speed has fewer than index + 1 entries.
     */
    fun getSpeedLessThan(speedAngleIndex: SpeedAngleIndex): Int? =
        settings.speed.getOrNull(speedAngleIndex.index)

    fun getAngleMoreThan(speedAngleIndex: SpeedAngleIndex): Int? =
        settings.angleWheel.getOrNull(speedAngleIndex.index)

    val speedLessThan: List<Int>
        get() = settings.speed

    val angleMoreThan: List<Int>
        get() = settings.angleWheel

    /**
     * Only 0 and 1 map to a flag; any other stored number, such as 2, gives null.
     */
    val reverse: Boolean?
        get() = when (settings.reverse) {
            0L -> false
            1L -> true
            else -> null
        }

    val night: Boolean?
        get() = when (settings.night) {
            0L -> false
            1L -> true
            else -> null
        }

    val stateRelayLeft: Boolean
        get() = (stateRelay.left == 1L)

    val stateRelayRight: Boolean
        get() = (stateRelay.right == 1L)

    val stateRelayBoth: Boolean
        get() = (stateRelay.both == 1L)

    /**
     * Indexes into the three-element speed and angleWheel lists that bytesToJson reads as three
     * bytes each.
     */
    enum class SpeedAngleIndex(val index: Int) {
        SpeedAngle1(0),
        SpeedAngle2(1),
        SpeedAngle3(2)
    }

    companion object {
        private fun Array<Byte>.toUByteArr() = this.map(Byte::toUByte)
        /**
         * Consumes count bytes and widens each as unsigned, so 0xC8 becomes 200 rather than -56.
         */
        private fun getDataUByteArr(listData: MutableList<Byte>, count: Int): List<Int> {
            val items: Array<Byte> = listData.take(count).toTypedArray()
            (0 until count).forEach { _ -> listData.removeAt(0) }
            return items.toUByteArr().map(UByte::toInt).toList()
        }

        private fun getData(listData: MutableList<Byte>, count: Int): String {
            val items: Array<Byte> = listData.take(count).toTypedArray()
            (0 until count).forEach { _ -> listData.removeAt(0) }

            var str: String = items.toByteArray().toUTF8()
            // trailing control characters are cut off
            val lastItemIndex = (str.indices).findLast { idx -> str[idx] >= ' ' && str[idx] != '\u007f' } ?: -1

            return if (lastItemIndex >= 0) {
                str.substring(0, lastItemIndex + 1)
            } else {
                ""
            }
        }

        private fun getDataUByte(listData: MutableList<Byte>): Long {
            val item: Byte = listData.removeAt(0)
            // Unsigned read, so 0xFF gives 255, while getDataByte gives -1 for the same byte.
            return item.toUByte().toLong()
        }

        private fun getDataByte(listData: MutableList<Byte>): Long {
            val item: Byte = listData.removeAt(0)
            return item.toLong()
        }

        private fun getDataUInt(listData: MutableList<Byte>): Long {
            val bytesArr = listData.take(4).toTypedArray()
            (0 until 4).forEach { _ -> listData.removeAt(0) }

            val buf: ByteBuffer = ByteBuffer.wrap(bytesArr.toByteArray())
            buf.order(ByteOrder.LITTLE_ENDIAN)
            val number: Long = buf.int.toLong()

            // Masking keeps the unsigned value: FF FF FF FF reads as int -1, then becomes
            // 4294967295.
            return (number and 0xFFFFFFFF)
        }

        private fun getDataInt(listData: MutableList<Byte>): Long {
            val bytesArr = listData.take(4).toTypedArray()
            (0 until 4).forEach { _ -> listData.removeAt(0) }

            val buf: ByteBuffer = ByteBuffer.wrap(bytesArr.toByteArray())
            buf.order(ByteOrder.LITTLE_ENDIAN)
            val number: Long = buf.int.toLong()

            return number
        }

        /**
         * Returns null on a CRC mismatch or on a packet too short for the layout below, which
         * needs 226 bytes in total: 4 for the CRC, then 17, 3, 64, 107 and 31.
         */
        fun bytesToJson(data: ByteArray): String? {
            try {
                // the first 4 bytes hold the CRC32 and are zeroed for the checksum
                val arr = data.mapIndexed { idx, it ->
                    if (idx < 4) {
                        0.toByte()
                    } else {
                        it
                    }
                }

                // The checksum is read from the original data, before zeroing, and compared as
                // unsigned, matching CRC32.value.
                val dataCRC32 = getDataUInt(data.take(4).toMutableList())
                val crc = CRC32()
                // The CRC covers the whole packet with its first four bytes set to zero, so the
                // stored checksum is not part of its own input.
                crc.update(arr.toByteArray())

                if (crc.value != dataCRC32) {
                    throw FogLampExceptionCRC32()
                }

                // Drops the zeroed CRC bytes so the field reads start at offset 4.
                var list = arr.toMutableList()
                (0..3).forEach { _ -> list.removeAt(0) }

                // The stored CRC becomes the first field, and the next 17 bytes are read as four
                // 4-byte numbers, with only the second one signed, and one unsigned byte.
                val freeStatus = FogLampFreeStatus(
                    dataCRC32,
                    getDataUInt(list),
                    getDataInt(list),
                    getDataUInt(list),
                    getDataUInt(list),
                    getDataUByte(list),
                )

                val stateRelay = FogLampStateRelay(
                    left = getDataUByte(list),
                    right = getDataUByte(list),
                    both = getDataUByte(list),
                )

                // Fixed-width text fields total 64 bytes, and trailing padding is trimmed by
                // getData.
                val device = FogLampDevice(
                    mac = getData(list, 10),
                    macMemory = getData(list, 10),
                    serialNumber = getData(list, 10),
                    version = getData(list, 17),
                    date = getData(list, 17),
                )


                // 107 bytes in all: one byte, two 3-byte arrays, four single bytes, then 32 and 64
                // bytes of text.
                val settings = FogLampSettings(
                    getDataUByte(list),
                    getDataUByteArr(list, 3),
                    getDataUByteArr(list, 3),
                    getDataUByte(list),
                    getDataUByte(list),
                    getDataUByte(list),
                    getDataUByte(list),
                    getData(list, 32),
                    getData(list, 64),
                )

                val connect = FogLampConnect(
                    wiFiStatus = getDataByte(list).toString(),
                    ip = getData(list, 15),
                    ipAp = getData(list, 15),
                )

                val fogLamp = FogLamp(
                    stateRelay = stateRelay,
                    device = device,
                    settings = settings,
                    connect = connect,
                    freeStatus = freeStatus,
                )

                // The flags and the error and command fields keep their defaults, which the
                // default Json omits from the output.
                return Json.encodeToString(fogLamp)
            } catch (ex: Exception) {
                return null
            }
        }

        /**
         * Both ranges count characters, not encoded bytes.
         */
        fun checkWiFiParams(ssid: String, password: String): Boolean =
            (ssid.length in 1..32) and (password.length in 8..63)
    }
}
