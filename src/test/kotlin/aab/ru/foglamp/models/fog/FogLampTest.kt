/*
 * Checks that FogLamp.bytesToJson turns the lamp's binary status frame into JSON decoding to the
 * same FogLamp as a hand-written JSON status. It also checks that a frame whose checksum no longer
 * matches is rejected with null.
 */
package aab.ru.foglamp.models.fog

import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.zip.CRC32
import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class FogLampTest {
    /** The lamp's binary status: 226 bytes little-endian, CRC32 (over the frame with bytes 0-3 zeroed) first. */
    private fun frame(): ByteArray {
        // The first four bytes start as zero, so the CRC below covers the frame with its checksum
        // slot zeroed, then fills that slot.
        val b = ByteBuffer.allocate(226).order(ByteOrder.LITTLE_ENDIAN).putInt(0)
        // copyOf pads each text with zero bytes or cuts it to the fixed width n.
        fun text(s: String, n: Int) = b.put(s.toByteArray().copyOf(n))
        // -16 read back as an unsigned 32-bit value is 4294967280, the FreeHeap the JSON below
        // expects.
        b.putInt(2).putInt(-67).putInt(-16).putInt(30000).put(12) // Protocol, Rssi, FreeHeap (u32), MaxFreeBlock, HeapFragm.
        b.put(1).put(0).put(1) // relays Left, Right, Both
        text("A1B2C3D4E5", 10); text("0102030405", 10); text("SN-42", 10); text("1.0.0", 17); text("2026-04-01", 17)
        b.put(200.toByte()).put(90).put(60).put(30).put(20).put(30).put(40) // DelayOffRelay, AngleWheel x3, Speed x3
        b.put(1).put(0).put(30).put(5) // Reverse, Night, DelayReconnect, CountReconnect
        text("FogLamp", 32); text("secret123", 64)
        // WiFiStatus -1 appears as the string "-1" in the JSON form.
        b.put(-1); text("10.10.0.2", 15); text("10.10.0.1", 15) // WiFiStatus, IP, IPAP
        val bytes = b.array()
        val crc = CRC32().apply { update(bytes) }.value
        ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).putInt(0, crc.toInt())
        return bytes
    }

    @Test
    fun binaryStatusDecodesAsItsJsonFormAndBadCrcIsRefused() {
        val bytes = frame()
        // The checksum is masked to an unsigned long because the JSON carries it as a non-negative
        // number.
        val crc = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).getInt(0).toLong() and 0xFFFFFFFF
        val json = """{"StateRelay":{"Left":1,"Right":0,"Both":1},
            "Device":{"SerialNumber":"SN-42","Date":"2026-04-01","Version":"1.0.0","MAC":"A1B2C3D4E5","MACMemory":"0102030405"},
            "Settings":{"DelayOffRelay":200,"AngleWheel":[90,60,30],"Speed":[20,30,40],"Reverse":1,"Night":0,
              "DelayReconnect":30,"CountReconnect":5,"SSID":"FogLamp","Password":"secret123"},
            "Connect":{"WiFiStatus":"-1","IP":"10.10.0.2","IPAP":"10.10.0.1"},
            "FreeStatus":{"CRC32":$crc,"Protocol":2,"Rssi":-67,"FreeHeap":4294967280,"MaxFreeBlockSize":30000,"HeapFragmentation":12}}"""
        val fromBinary = Json.decodeFromString<FogLamp>(FogLamp.bytesToJson(bytes)!!)
        assertEquals(Json.decodeFromString<FogLamp>(json), fromBinary)

        // Byte 100 falls inside the SSID text, so the payload changes while the stored CRC stays,
        // and decoding must return null.
        bytes[100] = (bytes[100] + 1).toByte() // payload changed, checksum kept
        assertNull(FogLamp.bytesToJson(bytes))
    }
}
