/*
 * Fetches update files over HTTP or copies them from a content Uri, and reports each stage to the
 * caller as Download messages built from string resources. The two suspend methods first pick a
 * parser by URL and have it resolve the link with the shared Ktor client. A NetworkResult from
 * that step is turned into a Done message. A FileInfoBase is then streamed by the same parser into
 * a stream that getPathFile prepares. The Uri overload skips the parser and copies through the
 * ContentResolver. Every path reports failure through onProgress and returns null.
 */
package aab.ru.foglamp.common.update.repositories

import android.content.Context
import android.net.Uri
import android.os.Environment
import android.provider.OpenableColumns
import aab.ru.foglamp.R
import aab.ru.foglamp.common.update.hilt.modules.UpdateKtorClient
import aab.ru.foglamp.common.update.interfaces.IParserUpdateURL
import aab.ru.foglamp.common.update.model.common.Download
import aab.ru.foglamp.common.update.model.common.FileInfoBase
import aab.ru.foglamp.common.update.model.common.NetworkResult
import aab.ru.foglamp.common.update.model.common.convertBytesToMeasure
import aab.ru.foglamp.common.update.model.common.readDataFromStream
import aab.ru.foglamp.common.update.model.yandex.YandexParserUpdateURL
import aab.ru.foglamp.utils.logE
import aab.ru.foglamp.utils.resString
import dagger.hilt.android.qualifiers.ApplicationContext
import io.ktor.client.HttpClient
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStream
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class NetworkServiceRepository @Inject constructor(
    @ApplicationContext private val applicationContext: Context,
    @UpdateKtorClient private val ktorClient: HttpClient
) {

    /**
     * Returns the result of readDataFromStream on the downloaded bytes, or null on any failure.
     */
    suspend fun getFileInfoUpdate(
        url: String,
        savePath: String,
        onProgress: (Download) -> Unit
    ): Any? {
        // Null for any URL the parser lookup does not recognise; the chain then yields null with
        // no Done message sent.
        val parserUpdateURL = getParserUpdateURL(url)

        onProgress(Download.Progress(resString(R.string.update_load_file_updates, applicationContext)))
        // parseUpdateURL can return either a FileInfoBase or a NetworkResult, which is why the
        // result is type-checked twice below.
        val fileInfoUpdateBase = parserUpdateURL?.parseUpdateURL(url = url, action = ktorClient)
        (fileInfoUpdateBase as? NetworkResult<*>)?.let {
            onProgress(
                Download.Done(
                    String.format(
                        resString(R.string.update_not_found_file, applicationContext),
                        when (it) {
                            is NetworkResult.Success -> ""
                            is NetworkResult.Error -> it.data
                            is NetworkResult.NetworkError -> it.error
                        }
                    )
                )
            )
            // Any NetworkResult here counts as "file not found", even Success, which fills the
            // format argument with an empty string.
            return null
        }

        // Anything other than FileInfoBase, including null from a missing parser, falls through to
        // null.
        return if (fileInfoUpdateBase is FileInfoBase) {
            parserUpdateURL?.let { parser ->
                val file = getPathFile(savePath)

                // An empty save path writes to the file on disk; otherwise the data is buffered in memory
                val outputStream = if (savePath.trim().isEmpty()) {
                    FileOutputStream(file)
                } else {
                    ByteArrayOutputStream()
                }

                // use closes the stream once downloadFile returns, so the bytes are read back
                // afterwards from the buffer or from the file.
                val result = outputStream.use {
                    parser.downloadFile<ByteArray, HttpClient>(
                        applicationContext,
                        fileInfoUpdateBase,
                        ktorClient,
                        outputStream
                    ) { downloadedSize, totalSize, percent ->
                        logE(this, "!update updateFile size :: $downloadedSize :: $totalSize")
                        // Flag passed to convertBytesToMeasure; it is true when the language_const
                        // resource equals "RU", ignoring case.
                        val isRUS =
                            resString(R.string.language_const, applicationContext).equals(
                                "RU",
                                true
                            )
                        onProgress(
                            Download.Progress(
                                String.format(
                                    resString(R.string.update_progress, applicationContext),
                                    "${percent}%",
                                    downloadedSize.convertBytesToMeasure(isRUS),
                                    totalSize.convertBytesToMeasure(isRUS)
                                )
                            )
                        )
                    }

                }

                // downloadFile may return null as well as the three NetworkResult cases; each
                // failure sends a Done message and yields null.
                when (result) {
                    is NetworkResult.Success -> {
                        // toByteArray still works on a closed ByteArrayOutputStream; the file
                        // branch reopens the finished file from disk.
                        val inputStream = when (outputStream) {
                            is ByteArrayOutputStream -> ByteArrayInputStream(outputStream.toByteArray())
                            is FileOutputStream -> FileInputStream(file)
                            else -> null
                        }

                        // The stream is consumed here by the readDataFromStream extension.
                        inputStream.readDataFromStream()
                    }

                    is NetworkResult.Error -> {
                        onProgress(
                            Download.Done(
                                String.format(
                                    resString(R.string.update_load_file_error_unknown, applicationContext),
                                    result.error
                                )
                            )
                        )
                        null
                    }

                    is NetworkResult.NetworkError -> {
                        onProgress(
                            Download.Done(
                                String.format(
                                    resString(R.string.update_load_file_error_unknown, applicationContext),
                                    result.error
                                )
                            )
                        )
                        null
                    }

                    // A null result carries no error text, so an empty string fills the format
                    // argument.
                    null -> {
                        onProgress(
                            Download.Done(
                                String.format(
                                    resString(R.string.update_load_file_error_unknown, applicationContext),
                                    ""
                                )
                            )
                        )
                        null
                    }
                }
            }
        } else {
            null
        }
    }

    /**
     * Same flow as getFileInfoUpdate, but the data always goes to disk and the method returns the
     * saved File rather than its parsed content.
     */
    suspend fun downloadFileFromURL(
        url: String,
        savePath: String,
        onProgress: (Download) -> Unit
    ): Any? {

        val parserUpdateURL = getParserUpdateURL(url)
        onProgress(Download.Progress(resString(R.string.update_load_last_apk, applicationContext)))
        val fileInfoUpdateBase = parserUpdateURL?.parseUpdateURL(url = url, action = ktorClient)
        (fileInfoUpdateBase as? NetworkResult<*>)?.let {
            onProgress(
                Download.Done(
                    String.format(
                        resString(R.string.update_not_found_file_apk, applicationContext),
                        when (it) {
                            is NetworkResult.Success -> ""
                            is NetworkResult.Error -> it.data
                            is NetworkResult.NetworkError -> it.error
                        }
                    )
                )
            )
            return null
        }

        return if (fileInfoUpdateBase is FileInfoBase) {
            parserUpdateURL?.let { parser ->
                val file = getPathFile(savePath)

                // Writing always goes to the file from getPathFile, so a non-empty savePath only
                // changes the directory.
                val outputStream = FileOutputStream(file)
                val result = outputStream.use {
                    parser.downloadFile<ByteArray, HttpClient>(
                        applicationContext,
                        fileInfoUpdateBase,
                        ktorClient,
                        outputStream
                    ) { downloadedSize, totalSize, percent ->
                        logE(this, "!update updateFile size :: $downloadedSize :: $totalSize")
                        val isRUS =
                            resString(
                                R.string.language_const,
                                applicationContext
                            ).equals("RU", true)
                        onProgress(
                            Download.Progress(
                                String.format(
                                    resString(R.string.update_progress, applicationContext),
                                    "${percent}%",
                                    downloadedSize.convertBytesToMeasure(isRUS),
                                    totalSize.convertBytesToMeasure(isRUS)
                                )
                            )
                        )
                    }
                }

                when (result) {
                    is NetworkResult.Success -> {
                        // The file has already been closed by use above, so the caller gets a
                        // complete file.
                        file
                    }

                    is NetworkResult.Error -> {
                        onProgress(
                            Download.Done(
                                String.format(
                                    resString(R.string.update_load_file_error_unknown, applicationContext),
                                    result.error
                                )
                            )
                        )
                        null
                    }

                    is NetworkResult.NetworkError -> {
                        onProgress(
                            Download.Done(
                                String.format(
                                    resString(R.string.update_load_file_error_unknown, applicationContext),
                                    result.error
                                )
                            )
                        )
                        null
                    }

                    null -> {
                        onProgress(
                            Download.Done(
                                String.format(
                                    resString(R.string.update_load_file_error_unknown, applicationContext),
                                    ""
                                )
                            )
                        )
                        null
                    }

                }
            }
        } else {
            null
        }
    }

    /**
     * Blocking copy from a content Uri. It returns Pair(name, uri) when resultAsUri is set,
     * otherwise Pair(name, savedFile), or null after reporting an exception.
     */
    fun downloadFileFromURL(
        uri: Uri,
        savePath: String,
        resultAsUri: Boolean,
        onProgress: (Download) -> Unit
    ): Any? {
        // Runs before any branch, so any earlier "_update_file" is deleted even when only the Uri
        // is returned.
        val file = getPathFile(savePath)
        // Opened only when the copy starts, so returning the Uri or failing before it leaves no stream open.
        val outputStream by lazy { FileOutputStream(file) }

        // Opened before the try block, so the catch below only covers failures after this point.
        val inputStream: InputStream? =
            applicationContext.contentResolver.openInputStream(uri)

        try {
            // Divisor used when the provider reports no size
            val defaultSize = 1L

            // Provider metadata supplies the display name and total size used in the progress
            // messages.
            val cursor = applicationContext.contentResolver.query(uri, null, null, null, null)
            var name = ""
            var size = 0L
            cursor?.use {
                val nameIndex = it.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                val sizeIndex = it.getColumnIndex(OpenableColumns.SIZE)
                // The return value is ignored; on an empty cursor the reads below throw and fall
                // back to their defaults.
                it.moveToFirst()

                // A missing column gives index -1, and a null value fails the !!; both end up as
                // an empty name.
                name = try {
                    it.getString(nameIndex)!!
                } catch (e: Exception) {
                    ""
                }

                // A failed read gives a size of 1, the same value defaultSize supplies when the
                // size is 0.
                size = try {
                    it.getLong(sizeIndex)
                } catch (e: Exception) {
                    1
                }
            }

            // Returns before the lazy outputStream is touched, so no file is created on this path.
            if (resultAsUri) {
                inputStream?.close()
                return Pair(name, uri)
            }

            var n = 0L
            // Keeps the percentage division from dividing by zero.
            val maxSize = if (size != 0L) size else defaultSize

            inputStream.use {
                val buff = ByteArray(8 * 1024)
                outputStream.use {
                    var read: Int
                    // A null inputStream reads as -1, so the loop does nothing and an empty file
                    // is still created.
                    while (((inputStream?.read(buff) ?: -1).also { read = it }) != -1) {
                        // Only the first read bytes are written, because the last chunk can be
                        // shorter than the 8 KiB buffer.
                        outputStream.write(buff.copyOfRange(0, read))
                        n += read
                        // Integer percent of bytes copied. For example, size 2,000,000 after one
                        // 8192-byte chunk gives 100*8192/2000000 = 0, and after the whole stream
                        // gives 100.
                        val p = (100L * n / maxSize)
                        logE(this, "!update updateFile size :: $n :: $maxSize")
                        val isRUS =
                            resString(
                                R.string.language_const,
                                applicationContext
                            ).equals("RU", true)
                        onProgress(
                            Download.Progress(
                                String.format(
                                    resString(R.string.update_progress, applicationContext),
                                    "$p%",
                                    n.convertBytesToMeasure(isRUS),
                                    maxSize.convertBytesToMeasure(isRUS)
                                )
                            )
                        )
                    }
                }
            }

            // Both streams are closed by the nested use blocks before the file is returned.
            return Pair(name, file)

        } catch (e: Exception) {
            // Failures to open the lazy FileOutputStream inside use also land here, because it is
            // first touched within the try.
            inputStream?.close()
            onProgress(
                Download.Done(
                    e.localizedMessage ?: ""
                )
            )
            return null
        }
    }

    /**
     * Plain substring match, so any URL containing that host prefix anywhere is sent to
     * YandexParserUpdateURL.
     */
    private fun getParserUpdateURL(url: String): IParserUpdateURL? = when {
        url.contains("https://disk.yandex.ru") -> YandexParserUpdateURL()
        else -> null
    }

    /**
     * Returns savePath/Updates/_update_file, or the app's external Downloads directory plus the
     * same suffix when savePath is blank. It deletes any existing file so each download starts
     * empty.
     */
    private fun getPathFile(savePath: String): File {
        // Blank means empty after trim, matching the check the caller uses to choose its output
        // stream.
        val dir = if (savePath.trim().isNotEmpty()) {
            File(savePath)
        } else {
            applicationContext.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)!!
        }

        // mkdir creates only this last level, so the parent directory must already exist.
        return File(dir, "Updates").run {
            when (this.exists()) {
                false -> this.mkdir()
                else -> {}
            }
            // Only the File object is returned; the file itself is created later by whoever opens
            // a FileOutputStream on it.
            File(this.absoluteFile, "_update_file").run {
                when (this.exists()) {
                    true -> this.delete()
                    else -> {}
                }
                this
            }
        }
    }
}
