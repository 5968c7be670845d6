/*
 * Tests firmware handling against the firmware archive kept with the update-server data.
 * FLFileFirmware.loadZip must accept the untouched package, unpack its firmware.bin and judge
 * which lamp versions may take it, yet refuse copies where one checksum line or the manifest
 * signature was altered. FogLampFirmware then splits the firmware binary into packets, and one
 * packet is read back field by field to check its layout.
 */
package aab.ru.foglamp.models.fog

import android.app.Application
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.nio.ByteBuffer
import java.util.zip.CRC32
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class FirmwareTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()
    private val good = File("stubs/update-server/data/FogLampFirmware.aflf")
    /**
     * Reference image bytes read straight from the archive, so both tests compare against what the
     * package really holds.
     */
    private val firmwareBin = ZipFile(good).use { z -> z.getInputStream(z.getEntry("v1.0.1/firmware.bin")).readBytes() }

    /** A copy of the good package with one entry's text changed. */
    private fun tampered(entry: String, change: (String) -> String): String {
        // Slashes are replaced so the entry name becomes a single file name in the cache folder.
        val out = File(context.cacheDir, "bad-${entry.replace('/', '_')}.aflf")
        ZipFile(good).use { z ->
            ZipOutputStream(out.outputStream()).use { zos ->
                for (e in z.entries()) {
                    // A fresh ZipEntry with only the name is written, so sizes and CRC are
                    // recomputed for the changed content.
                    zos.putNextEntry(ZipEntry(e.name))
                    val bytes = z.getInputStream(e).readBytes()
                    // Only the targeted entry goes through String and back; every other entry is
                    // copied byte for byte.
                    zos.write(if (e.name == entry) change(String(bytes)).toByteArray() else bytes)
                    zos.closeEntry()
                }
            }
        }
        return out.path
    }

    @Test
    fun packageLoadsOnlyWithGoodManifestAndAllChecksumsAndSupportsTheLampVersion() {
        val fw = FLFileFirmware.loadZip(context, good.path, good.name)
        assertTrue(fw.lastError, fw.validFile)
        // firmwarePath points at the unpacked image, which must equal the archive's firmware.bin.
        assertArrayEquals(firmwareBin, File(fw.firmwarePath).readBytes())
        assertTrue(fw.allowUpdateRelease("1.0.0"))
        assertFalse(fw.allowUpdateRelease("0.9.0"))

        // only the CRC32 line wrong (SHA-256 and SHA-1 still right), then the manifest's signature
        for (bad in listOf(
            tampered("v1.0.1/info.txt") { it.replace("CRC32:FAAAC65F", "CRC32:FAAAC660") },
            tampered("FogLampManifest.json") { it.replace("[86,", "[87,") },
        )) {
            val refused = FLFileFirmware.loadZip(context, bad, "bad.aflf")
            assertFalse(bad, refused.validFile)
            assertTrue(refused.lastError.isNotEmpty())
        }
    }

    @Test
    fun packetHoldsIndexLengthDataAndCrcBigEndian() {
        val file = File(context.filesDir, "fw.bin").apply { writeBytes(firmwareBin) } // 1300 bytes
        val firmware = FogLampFirmware()
        assertTrue(firmware.loadFile(context, Uri.fromFile(file)))
        assertEquals(1300L, firmware.fileSize)

        // With 500-byte packets, the 1300-byte image gives packets 0 and 1 of 500 bytes and packet
        // 2 of 300 bytes; index 3 is past the end and returns null.
        val packet = firmware.getPacket(2)!! // the last, short packet: bytes 1000..1299
        val b = ByteBuffer.wrap(packet)
        // Layout is a 4-byte index, a 4-byte length, the data, then a CRC32 over the preceding 308
        // bytes, all read big-endian as ByteBuffer does by default.
        assertEquals(4 + 4 + 300 + 4, packet.size)
        assertEquals(2, b.int)
        assertEquals(300, b.int)
        assertArrayEquals(firmwareBin.copyOfRange(1000, 1300), ByteArray(300).also { b.get(it) })
        assertEquals(CRC32().apply { update(packet, 0, 308) }.value.toInt(), b.int)
        // The length field sits at offset 4; a full packet carries 500 bytes.
        assertEquals(500, ByteBuffer.wrap(firmware.getPacket(0)!!).getInt(4))
        assertNull(firmware.getPacket(3))
    }
}
