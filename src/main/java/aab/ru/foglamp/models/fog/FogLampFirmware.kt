/*
 * Loads a firmware file through a content Uri and cuts it into numbered packets of at most 512
 * bytes for sending. loadFile must run first: it resets the state, keeps the descriptor open in
 * fileFirmware and stores the whole file's size and CRC32 in fileInfo. getPacket then seeks that
 * same descriptor to a packet's offset and builds the header, data and checksum in fileData. It
 * also records each packet's payload length in allPacketSend, from which byteAllSend and percent
 * report progress.
 */
package aab.ru.foglamp.models.fog

import aab.ru.foglamp.utils.logE
import aab.ru.foglamp.utils.toByteArray
import android.content.Context
import android.net.Uri
import android.os.ParcelFileDescriptor
import java.io.File
import java.io.FileInputStream
import java.nio.ByteBuffer
import java.util.zip.CRC32

class FogLampFirmware {
    /**
     * The three 4-byte header and trailer fields below take 12 bytes, which leaves 500 bytes of
     * file data per packet.
     */
    private val packFullSize = 512
    private val packNumber = 4
    private val packSize = 4
    private val packCRC = 4
    private val fileData = mutableListOf<Byte>()
    /**
     * Payload length keyed by packet index; resending an index overwrites its entry, so progress
     * does not count it twice.
     */
    private val allPacketSend = mutableMapOf<Int, Int>()
    /**
     * Holds the size at index 0 and the CRC32 at index 1 after a successful loadFile, and is empty
     * otherwise, so both getters return -1.
     */
    private val fileInfo = mutableListOf<Long>()

    private val packMetaInfo: Int
        get() = packNumber + packSize + packCRC

    val fileSize: Long
        get() {
            return fileInfo.getOrNull(0) ?: -1
        }
    val fileCRC32: Long
        get() {
            return fileInfo.getOrNull(1) ?: -1
        }
    val byteAllSend: Long
        get() {
            return allPacketSend.values.sum().toLong()
        }
    val percent: Long
        get() {
            // Divides by 1 when no size is known, so it cannot divide by zero; for example, 1000
            // of 1200 bytes sent gives 83.
            return byteAllSend * 100 / (if (fileSize > 0) fileSize else 1)
        }

    private fun calcCRC32(data: ByteArray): Long {
        return CRC32().apply { update(data) }.value
    }

    private fun calcCRC32(file: File): Long {
        return try {
            val crc32 = CRC32()
            val buffer = ByteArray(8192)
            file.inputStream().use { fis ->
                var bytesRead = fis.read(buffer)
                while (bytesRead != -1) {
                    crc32.update(buffer, 0, bytesRead)
                    bytesRead = fis.read(buffer)
                }
            }

            crc32.value
        } catch (_: Exception) {
            -1
        }
    }

    private var fileFirmware: ParcelFileDescriptor? = null

    fun loadFile(
        context: Context,
        uri: Uri?
    ): Boolean {
        return runCatching {
            // State is reset before anything can fail, so a failed load leaves fileSize and
            // fileCRC32 at -1 and getPacket returning null.
            fileInfo.clear()
            allPacketSend.clear()
            fileFirmware?.close()
            fileFirmware = null

            if (uri == null) {
                throw Exception("File name is null")
            }

            fileFirmware = context.contentResolver.openFileDescriptor(uri, "r")

                fileFirmware!!.fileDescriptor.let { fileDescriptor ->
                    var fileSize = 0L
                    val crc32 = CRC32()
                    val buffer = ByteArray(8192)
                    FileInputStream(fileDescriptor).let { stream -> // not closed: the descriptor belongs to fileFirmware (closing a stream closes it on the JVM)
                        while (true) { //чтение данных
                            val bytesRead = stream.read(buffer)
                            if (bytesRead == -1) break  // если прочитали -1, файл закончился
                            crc32.update(buffer, 0, bytesRead)  // добавляем данные в расчёт, если прочитали
                            fileSize += bytesRead
                        }
                    }

                    fileInfo.add(fileSize)
                    fileInfo.add(crc32.value)
                }

            logE(this, "fileSize = $fileSize :: fileCRC32 = $fileCRC32")

            return true

        }.recoverCatching {
            return false
        }.getOrNull() ?: return false
    }

    @OptIn(ExperimentalUnsignedTypes::class)
    fun getPacket(index: Int): ByteArray? {
        return runCatching {
            // Returns null when no file is loaded. With 500-byte chunks, packet 3 starts at offset
            // 1500, and the last packet carries only the bytes that remain.
            fileFirmware?.fileDescriptor?.let { fileDescriptor ->
                val chunkSize = packFullSize - packMetaInfo

                FileInputStream(fileDescriptor).let { stream -> // not closed, as in loadFile: getPacket is called once per packet
                    val channel = stream.channel
                    channel.position((index * chunkSize).toLong()) // куда встать, сколько байт пропустить
                    val buffer = ByteBuffer.allocate(chunkSize) // сколько байт будем читать

                    // Читаем до chunkSize байт
                    val bytesRead = channel.read(buffer)
                    if (bytesRead == -1) return null // конец файла

                    // Подготавливаем буфер для чтения
                    buffer.flip()
                    val dataBytes = ByteArray(buffer.remaining())
                    buffer.get(dataBytes)

                    fileData.clear() //обнуляем буфер пакета
                    // Packet layout is index, read length, data, then a CRC32 computed over those
                    // three parts and appended after them.
                    fileData.addAll(index.toUInt().toByteArray().toTypedArray())
                    fileData.addAll(bytesRead.toUInt().toByteArray().toTypedArray())
                    fileData.addAll(dataBytes.toTypedArray())
                    val crc32 = calcCRC32(fileData.toByteArray())
                    fileData.addAll(crc32.toInt().toUInt().toByteArray().toTypedArray())

                    allPacketSend[index] = dataBytes.size

                    logE(
                        this,
                        "!!!foglampcommand createPackets = $index :: $bytesRead :: ${fileData.toByteArray().size} :: (${percent}%)"
                    )
                    return fileData.toByteArray()

                }
            } ?: return null
        }.recoverCatching {
            // A read error gives null, the same as the end of the file or no loaded file.
            return null
        }.getOrNull() ?: return null
    }
}
