package aab.ru.foglamp.common.ktor

import io.ktor.client.statement.HttpResponse
import io.ktor.http.Headers
import io.ktor.http.HttpStatusCode
import java.io.IOException

/**
 * S is the success body type and E the error body type; cases without a body use Nothing, so
 * covariance lets them stand in for any NetworkResponse<S, E>.
 */
sealed class NetworkResponse<out S : Any, out E : Any> {
    /**
     * Success response with body
     */
    data class Success<out T: Any>(
        val body: T?,
        val status: HttpStatusCode,
        val headers: Headers
    ) : NetworkResponse<T, Nothing>() {
        /**
         * Read from status on every access, e.g. 404 for HttpStatusCode.NotFound.
         */
        val code: Int
            get() = status.value
    }

    /**
     * Failure response with body
     */
    data class ServerError<out T : Any>(
        val body: T?,
        val status: HttpStatusCode,
        val headers: Headers
    ) : NetworkResponse<Nothing, T>() {
        val code: Int? = status.value
    }

    /**
     * Network error
     */
    data class NetworkError(val error: IOException) : NetworkResponse<Nothing, Nothing>()

    /**
     * Unexpected error for a received response
     */
    data class UnknownError(val error: Throwable, val response: HttpResponse) : NetworkResponse<Nothing, Nothing>()

    /**
     * remote server is not available
     */
    object RemoteNotAvailable: NetworkResponse<Nothing, Nothing>()

    /**
     * Internet connection is not available
     */
    object InternetNotAvailable : NetworkResponse<Nothing, Nothing>()
}

/**
 * A failed request is put down to the remote server when the internet is reachable, otherwise to
 * the missing internet connection.
 */
fun remoteOrInternetNotAvailable(): NetworkResponse<Nothing, Nothing> =
    if (isInternetAvailable()) NetworkResponse.RemoteNotAvailable else NetworkResponse.InternetNotAvailable
