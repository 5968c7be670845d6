/*
 * Helpers for app storage and file data: they build folder and file paths under a given directory
 * or the app's external files directory, read the whole content of a content URI or a file into
 * memory, and convert data to and from Base64 or a CRC32 checksum. The path and read helpers catch
 * exceptions, pass the message to the errorEvent callback and return null instead of throwing.
 * readDataFromStream is the shared reader behind readDataFromFile and the file overload of
 * getCRC32.
 */
package aab.ru.foglamp.utils

import android.content.Context
import android.net.Uri
import android.os.Build
import android.provider.OpenableColumns
import android.util.Base64

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.util.zip.CRC32

// Вспомогательные функции
object FileUtils {

    /**
     * A null folderName returns null at once; a null path falls back to the app's external files
     * directory. mkdir makes only the last folder level, and the absolute path is returned even
     * when the folder already existed.
     */
    fun createFolderNotExist(context: Context, path: String?, folderName: String?, errorEvent: (String) -> Unit): String? {
        if (folderName == null) {
            return null
        }
        return try {
            val baseDir = path?.let { File(it) } ?: context.getExternalFilesDir(null)
            val folder = File(baseDir, folderName)
            if (!folder.exists()) {
                folder.mkdir()
            }
            folder.absolutePath
        } catch (err: Exception) {
            errorEvent(err.localizedMessage ?: "")
            null
        }
    }

    /**
     * Получить имя файла из URI
     */
    fun extractFileNameFromUri(context: Context, uri: Uri): String? {
        // Returns null when the resolver gives no cursor; otherwise it reads the display name
        // column from the first row.
        return context.contentResolver.query(uri, null, null, null, null)?.use { cursor ->
            val nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
            cursor.moveToFirst()
            cursor.getString(nameIndex)
        }
    }

    /**
     * Создать файл на диске
     */
    fun createFile(path: String, folderName: String, errorEvent: (String) -> Unit): File? {
        // Deletes any existing file at that path and returns a File that is not yet created on
        // disk, so the caller writes a fresh file.
        return try {
            val file = File(path, folderName)
            if (file.exists()) {
                file.delete()
            }
            file
        } catch (err: Exception) {
            errorEvent(err.localizedMessage ?: "")
            null
        }
    }

    /**
     * The resolver may give a null stream; readDataFromStream then returns an empty array rather
     * than failing.
     */
    fun readDataFromFile(context: Context, uri: Uri, errorEvent: (String) -> Unit): ByteArray? {
        return try {
            readDataFromStream(context.contentResolver.openInputStream(uri))
        } catch (err: Exception) {
            errorEvent(err.localizedMessage ?: "")
            null
        }
    }

    @Throws(IOException::class)
    private fun readDataFromStream(inStream: InputStream?): ByteArray {
        // total starts at 1 and is replaced only by a positive available() count, so the progress
        // division never divides by zero.
        var count = 0
        var total = 1
        inStream?.available()?.let {
            // Keep the progress divisor non-zero when the size is unknown
            if (it > 0) total = it
        }
        ByteArrayOutputStream().use { output ->
            val buffer = ByteArray(8192)
            var n = 0
            // Reads in 8 KB chunks until read returns -1 and closes the input stream when done.
            inStream?.use { input ->
                while (input.read(buffer).also { n = it } != -1) {
                    val progress = ((100 * count.toLong()) / total)
                    output.write(buffer.copyOfRange(0, n))
                    count += n
                }
            }
            return output.toByteArray()
        }
    }

    /**
     * Создать ссылку на файл на диске
     */
    fun createFile(context: Context, path: String, folderName: String, errorEvent: (String) -> Unit): String? {
        // Same delete-then-return-path rule as the File overload, but rooted in the app's external
        // files directory for the given type; a null directory throws and ends in errorEvent.
        return try {
            val baseDir = context.getExternalFilesDir(path)
            val folderModels = File(baseDir!!.absoluteFile, folderName)
            if (folderModels.exists()) {
                folderModels.delete()
            }
            folderModels.absolutePath
        } catch (err: Exception) {
            errorEvent(err.localizedMessage ?: "")
            null
        }
    }

    fun encodeBase64(data: ByteArray): String {
        // From Android O the JDK encoder is used; older releases use the Android encoder with
        // DEFAULT flags.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            java.util.Base64.getEncoder().encodeToString(data)
        } else {
            // Поддержка старых версий Android
            Base64.encodeToString(data, Base64.DEFAULT)
        }
    }

    fun decodeBase64(data: String): ByteArray {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            java.util.Base64.getDecoder().decode(data)
        } else {
            // Поддержка старых версий Android
            Base64.decode(data, Base64.DEFAULT)
        }
    }

    fun decodeBase64(data: ByteArray): ByteArray {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            java.util.Base64.getDecoder().decode(data)
        } else {
            // Поддержка старых версий Android
            Base64.decode(data, Base64.DEFAULT)
        }
    }

    fun getCRC32(data: ByteArray): Long {
        val checksum = CRC32()
        checksum.update(data)
        return checksum.value
    }

    /**
     * Any read failure gives 0, so a return of 0 cannot tell an unreadable file from real data
     * whose checksum is 0.
     */
    fun getCRC32(data: File): Long {
        return try {
            return getCRC32(readDataFromStream(data.inputStream()))
        } catch (err: Exception) {
            0
        }
    }
}
