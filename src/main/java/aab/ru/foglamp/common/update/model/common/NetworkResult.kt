/*
 * Wraps a request outcome: success with a body, error with a body and a message, or a network
 * failure with only a message.
 */
package aab.ru.foglamp.common.update.model.common

import java.nio.charset.Charset

sealed class NetworkResult<T>(val data: T? = null, val error: String? = null) {

    class Success<T>(body: T?) : NetworkResult<T>(body, null)

    class Error<T>(body: T?, error: String) : NetworkResult<T>(body, error)

    class NetworkError<T>(error: String) : NetworkResult<T>(null, error)

    /**
     * Only ByteArray data is decoded, so null or any other data gives empty text.
     */
    fun getDataAsText(charset: Charset = Charsets.UTF_8): String = if (data is ByteArray) {
        String(data, charset)
    } else ""

    fun getDataAsBytes(): Any = if (data is ByteArray) {
        data
    } else emptyArray<Byte>()
}
