/*
 * Wraps the outcome of an API call as a success, a server error or a network error, each carrying
 * an optional body and an error text, with helpers that read a byte body.
 */
package aab.ru.foglamp.models

import java.nio.charset.Charset

sealed class ApiResult<T>(val data: T? = null, val error: String? = null) {
    class Success<T>(action: APIServiceAction, body: T?) : ApiResult<T>(body)
    class Error<T>(action: APIServiceAction, body: T?, error: String) : ApiResult<T>(body, error)
    class NetworkError<T>(action: APIServiceAction, error: String) : ApiResult<T>(error = error)

    /**
     * Returns an empty string when the body is absent or is not a ByteArray.
     */
    fun getDataAsText(charset: Charset = Charsets.UTF_8): String {
        if (data is ByteArray) {
            return String(data, charset)
        }
        return ""
    }

    /**
     * A non-ByteArray body yields an empty boxed Array<Byte>, not a ByteArray, so callers must
     * check the type.
     */
    fun getDataAsBytes(): Any {
        if (data is ByteArray) {
            return data
        }
        return arrayOf<Byte>()
    }

}
