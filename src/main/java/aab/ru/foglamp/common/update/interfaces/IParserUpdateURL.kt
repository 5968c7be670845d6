/*
 * Contract for parsing an update URL and downloading a described file into a caller-supplied
 * stream, with progress callbacks.
 */
package aab.ru.foglamp.common.update.interfaces

import aab.ru.foglamp.common.update.model.common.FileInfoBase
import aab.ru.foglamp.common.update.model.common.NetworkResult

import android.content.Context

import java.io.OutputStream
import java.io.UnsupportedEncodingException

interface IParserUpdateURL {
    /**
     * Returns null by default without using its arguments, so implementers must override it to
     * parse anything.
     */
    @Throws(UnsupportedEncodingException::class)
    suspend fun <T> parseUpdateURL(context: Context? = null, url: String, action: T): Any? = null
    suspend fun <T, A> downloadFile(context: Context, fileInfoBase: FileInfoBase, action: A,
                                    outputStream: OutputStream, onProgress: (bytesSentTotal: Long, contentLength: Long, Long) -> Unit): NetworkResult<T?>
}
