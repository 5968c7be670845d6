/*
 * Reads a firmware update package from a zip archive and holds what it parsed, and it can be
 * serialised to and from JSON. loadZip first calls checkZip to check the manifest and get the
 * active folder. It then reads the history, info and support text into memory and copies
 * firmware.bin to a fixed file, which checkSum hashes. The hashes are matched against KEY:VALUE
 * lines in info.txt. Any failure is turned into an instance that carries only lastError.
 * allowUpdateRelease then matches a current version against the support lines.
 */
package aab.ru.foglamp.models.fog

import aab.ru.foglamp.R
import aab.ru.foglamp.utils.resString
import android.content.Context
import android.os.Environment
import java.io.BufferedInputStream
import java.io.File
import java.io.FileOutputStream
import java.security.MessageDigest
import java.util.Locale
import java.util.zip.CRC32
import java.util.zip.ZipFile
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonIgnoreUnknownKeys

/**
 * Every field has a default, so JSON with missing keys still decodes. validFile is set to true
 * only by the success path of loadZip, which also leaves firmware empty and points firmwarePath at
 * the extracted file.
 */
@Serializable
@JsonIgnoreUnknownKeys
data class FLFileFirmware(
    val sourcePath: String = "",
    val sourceFileName: String = "",
    val history: String = "",
    val firmware: List<Byte> = emptyList(),
    val firmwarePath: String = "",
    val info: List<String> = emptyList(),
    val support: List<String> = emptyList(),
    val validFile: Boolean = false,
    val lastError: String = ""
) {

    /**
     * Unknown keys are ignored, but none of these fields has a default, so a manifest that lacks
     * one fails to decode and checkZip returns its message.
     */
    @Serializable
    @JsonIgnoreUnknownKeys
    private data class FogLampManifest(
        val signature: List<Byte>,
        val version: Int,
        val extension: String,
        val activeFolder: String
    )

    /**
     * With an empty sourceFileName, a sourcePath of "/x/a.aflf" and empty info, this yields
     * "a.aflf ()". The first info line goes inside the parentheses.
     */
    val fileDescription: String
        get() {
            return try {
                val fName = sourceFileName.ifEmpty { File(sourcePath).name }
                val info = info.firstOrNull()
                "$fName (${info ?: ""})"
            } catch (e: Exception) {
                lastError
            }
        }

    fun toJson() = Json.encodeToString(this)

    /**
     * A blank version returns false at once, so it never matches an empty support line, such as
     * one left by a trailing newline.
     */
    fun allowUpdateRelease(currentVersion: String): Boolean {
        if (currentVersion.isNotBlank()) {
            for (support in support) if (support.equals(currentVersion, true)) {
                return true
            }
        }
        return false
    }

    companion object {
        const val EXTENSION = "aflf"
        private const val MANIFEST_FILE = "FogLampManifest.json"
        private const val VERSION_1 = 1
        private val SIGNATURE = byteArrayOf(86, 86, 75, 65, 65, 66)

        /**
         * Reverses toJson. Malformed JSON throws from the decoder rather than returning a default
         * instance.
         */
        fun String.toFLFileFirmware() = Json.decodeFromString<FLFileFirmware>(this)

        /**
         * Проверяет валидность FogLampManifest.json
         * @return Valid manifest + Active folder
         */
        fun checkZip(path: String): Pair<Boolean, String?> = try {
            // use closes the archive on every path, including the early return when the manifest
            // entry is missing.
            ZipFile(File(path)).use { zipFile ->
                val manifest = zipFile.run {
                    // The byte order mark is stripped before decoding so the JSON parser accepts
                    // files saved with one.
                    getEntry(MANIFEST_FILE)?.let { entry ->
                        Json.decodeFromString<FogLampManifest>(
                            String(BufferedInputStream(getInputStream(entry)).use { it.readBytes() })
                                .replace("\uFEFF","")
                        )
                    }
                } ?: return Pair(false, "")
                // The copy keeps activeFolder and forces the other fields to the expected
                // constants. The equality below is therefore true only when signature, version and
                // extension already match; the lists are compared element by element.
                val updateManifest = with(manifest) {
                    copy(
                        signature = SIGNATURE.toList(),
                        version = VERSION_1,
                        extension = EXTENSION,
                        activeFolder = activeFolder
                    )
                }
                val compare = manifest == updateManifest
                Pair(compare, manifest.activeFolder)
            }
        } catch (e: Exception) {
            // On failure, the second value is an error message, not a folder, so callers must
            // check the Boolean first.
            Pair(false, e.localizedMessage)
        }

        /**
         * A blank path selects the app's external Downloads directory, and the !! throws if that
         * is unavailable. mkdir creates only the last level. Any earlier _fl_firmware.bin is
         * deleted, so the returned file does not exist yet.
         */
        private fun getPathFile(path: String, context: Context): File {
            val baseDir = if (path.trim().isNotEmpty()) File(path)
                else context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)!!
            val updatesDir = File(baseDir, "Updates")
            if (!updatesDir.exists()) {
                updatesDir.mkdir()
            }
            val file = File(updatesDir.absoluteFile,"_fl_firmware.bin")
            if (file.exists()) {
                file.delete()
            }
            return file
        }

        /**
         * Reads the file once and feeds each buffer to CRC32, SHA-256 and SHA-1 together.
         */
        private fun checkSum(file: File): Map<String, String> {
            val result = mutableMapOf<String, String>()
            file.inputStream().use { fis ->
                val buffer = ByteArray(8196)
                val crc32 = CRC32()
                val sha256 = MessageDigest.getInstance("SHA-256")
                val sha1 = MessageDigest.getInstance("SHA-1")
                while (true) {
                    val byteCount = fis.read(buffer)
                    if (byteCount == -1) break
                    crc32.update(buffer, 0, byteCount)
                    for (digest in listOf(sha256, sha1)) digest.update(buffer, 0, byteCount)
                }
                // The CRC is uppercase hex without leading zeros, so 0x0ABC becomes "ABC". %02x on
                // a signed byte gives its unsigned value, so -1 becomes "ff".
                result["CRC32"] = java.lang.Long.toString(crc32.value, 16).uppercase(Locale.ROOT)
                for ((key, digest) in mapOf ("SHA256" to sha256, "SHA1" to sha1)) {
                    var hex = ""
                    digest.digest().forEach { byte -> hex += String.format("%02x", byte) }
                    result[key] = hex
                }
            }
            return result.toMap()
        }

        fun loadZip(context: Context, path: String, fileName: String): FLFileFirmware {
            return try {
                val (isValid, activeFolder) = checkZip(path)
                if (!isValid) {
                    throw Exception(R.string.updating_file_unknown.resString(context))
                }
                // Passing "" always places the extracted firmware in the default Downloads/Updates
                // location.
                val firmwareFile = getPathFile("", context)
                val zipFile = ZipFile(File(path))
                var history = ""
                // The keys fix the read order. Only the last key, firmware.bin, is streamed to
                // disk; the others are kept as byte arrays in result.
                val fileArray = mapOf(
                    0 to "history.txt",
                    1 to "info.txt",
                    2 to "support.txt",
                    3 to "firmware.bin"
                )
                val result = mutableMapOf<Int, ByteArray>()
                zipFile.use { _ ->
                    for ((key, fileName) in fileArray) {
                        // history.txt лежит в корне архива, остальные файлы — в активной папке
                        val entry = listOf(File.separator, "\\").firstNotNullOfOrNull {
                            // For key 0, both separators look up the same root name. If no entry
                            // is found, the read below fails, and the catch turns that into
                            // lastError.
                            zipFile.getEntry(if (key == 0) fileName else activeFolder + it + fileName)
                        }
                        BufferedInputStream(zipFile.getInputStream(entry)).use { input ->
                            if (key == fileArray.size - 1) {
                                FileOutputStream(firmwareFile).use { file -> input.copyTo(file) }
                            } else result[key] = input.readBytes()
                        }
                    }
                }
                // "\r\n" is tried first, so a Windows line break counts as one split, not two.
                val split = "\\r\\n|\\n|\\r".toRegex()
                history = result[0]?.let { String(it) } ?: ""
                val checksums = checkSum(firmwareFile)
                var info: List<String> = emptyList()
                result[1]?.let { array -> info = split.split(String(array)) }
                // Контрольные суммы в info.txt записаны строками вида KEY:VALUE
                // Every checksum found must match, and at least one must be found (null = none)
                var isValidFirmware: Boolean? = null
                // For each hash, only the first info line containing its name (case ignored) is
                // checked. With whitespace removed, "sha1 : ab cd" becomes "sha1:abcd" and is
                // compared with "SHA1:abcd" ignoring case.
                for ((key, value) in checksums) {
                    for (i in info.indices) {
                        if (info[i].contains(key, true)) {
                            val controlSum = info[i].trim().filterNot { it.isWhitespace() }
                            isValidFirmware = (isValidFirmware ?: true) && controlSum.equals("$key:$value",true)
                            break
                        }
                    }
                }
                // null means no info line named any hash, and false means a mismatch; both are
                // reported as a corrupted file.
                if (isValidFirmware != true) {
                    throw Exception(R.string.updating_file_corrupted.resString(context))
                }
                var support: List<String> = emptyList()
                result[2]?.let { array -> support = split.split(String(array)) }
                // Прошивка не хранится в памяти, путь к ней — в firmwarePath
                FLFileFirmware(
                    sourcePath = path,
                    sourceFileName = fileName,
                    history = history,
                    firmware = emptyList(),
                    firmwarePath = firmwareFile.absolutePath,
                    info = info,
                    support = support,
                    validFile = true,
                )
            } catch (e: Exception) {
                // localizedMessage can be null, in which case lastError is empty.
                FLFileFirmware(lastError = e.localizedMessage ?: "")
            }
        }
    }
}
