/*
 * Resolves a public Yandex Disk link into file metadata, then downloads that file and checks it.
 * parseUpdateURL asks the public resources API about the link through the HttpClient passed as
 * action. It maps the reply or failure into a NetworkResponse, then returns a FileInfoBase on
 * success or a NetworkResult error otherwise. downloadFile streams that FileInfoBase's file URL
 * into the caller's stream, reporting progress, and compares the byte count, MD5 and SHA-256 with
 * the metadata. Both methods need action to be an HttpClient and end early otherwise.
 */
package aab.ru.foglamp.common.update.model.yandex

import aab.ru.foglamp.R
import aab.ru.foglamp.common.ktor.isInternetAvailable
import aab.ru.foglamp.common.ktor.remoteOrInternetNotAvailable
import aab.ru.foglamp.common.ktor.NetworkResponse
import aab.ru.foglamp.common.update.interfaces.IParserUpdateURL
import aab.ru.foglamp.common.update.model.common.FileInfoBase
import aab.ru.foglamp.common.update.model.common.NetworkResult
import aab.ru.foglamp.utils.logE

import android.content.Context

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.ResponseException
import io.ktor.client.plugins.timeout
import io.ktor.client.request.get
import io.ktor.client.request.prepareGet
import io.ktor.client.statement.bodyAsBytes
import io.ktor.client.statement.bodyAsText
import io.ktor.http.contentLength
import io.ktor.http.isSuccess
import io.ktor.utils.io.ByteReadChannel
import io.ktor.utils.io.exhausted
import io.ktor.utils.io.readRemaining

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.OutputStream
import java.net.URLEncoder
import java.nio.channels.UnresolvedAddressException
import java.nio.charset.StandardCharsets
import java.security.MessageDigest

import kotlinx.io.asSink
import kotlinx.serialization.json.Json

internal class YandexParserUpdateURL : IParserUpdateURL {
    /**
     * Exception kinds give their localized message, and the internet and remote cases give a
     * string resource when a context exists; a missing message, missing context or any other kind
     * yields an empty string.
     */
    private fun createError(context: Context?, response: NetworkResponse<*, *>): NetworkResult.NetworkError<String> {
        logE(this, "!Update createError")
        val error =
            when (response) {
                is NetworkResponse.NetworkError -> response.error.localizedMessage ?: ""
                is NetworkResponse.UnknownError -> response.error.localizedMessage ?: ""
                is NetworkResponse.InternetNotAvailable -> context?.getString(R.string.internet_not_available)
                is NetworkResponse.RemoteNotAvailable -> context?.getString(R.string.remote_not_available)
                else -> ""
            } ?: ""
        return NetworkResult.NetworkError(error)
    }

    override suspend fun <T> parseUpdateURL(context: Context?, url: String, action: T): Any? {
        // Any action that is not an HttpClient makes this method return null instead of a result
        // object.
        val client : HttpClient = (action as? HttpClient) ?: return null

        // The whole link is encoded as one query value, so its separators cannot split the query;
        // for example "a:b/c" becomes "a%3Ab%2Fc".
        val encodedUrl = URLEncoder.encode(url, StandardCharsets.UTF_8.toString())
        val resourceUrl = "https://cloud-api.yandex.net/v1/disk/public/resources?public_key=$encodedUrl"
        // Every outcome, thrown or returned, is folded into a single NetworkResponse before it is
        // mapped to the result type below.
        val networkResponse : NetworkResponse<YandexResource, YandexError> =
            runCatching {
                val response = client.get(resourceUrl)
                // A body that fails to decode as the expected type throws, and that exception is
                // handled in onFailure like any other failure.
                if (response.status.isSuccess()) {
                    val resource = Json.decodeFromString<YandexResource>(response.bodyAsText())
                    NetworkResponse.Success(resource, response.status, response.headers)
                } else {
                    val networkError = Json.decodeFromString<YandexError>(response.bodyAsText())
                    NetworkResponse.ServerError(networkError, response.status, response.headers)
                }
            }.fold(
                onSuccess = { it },
                onFailure = { e ->
                    when (e) {
                        is ResponseException -> {
                            // A ResponseException still carries the server response, so its body
                            // is tried as a YandexError; if that decode fails, the response is
                            // kept inside an UnknownError.
                            runCatching {
                                val networkError = Json.decodeFromString<YandexError>(e.response.bodyAsText())
                                NetworkResponse.ServerError(networkError, e.response.status, e.response.headers)
                            }.fold( onSuccess = { it }, onFailure = { decodeError -> NetworkResponse.UnknownError(decodeError, e.response) } )
                        }
                        else ->
                            when(e) {
                                is UnresolvedAddressException -> remoteOrInternetNotAvailable()
                                is IOException -> if (isInternetAvailable()) remoteOrInternetNotAvailable() else
                                    NetworkResponse.NetworkError(e)
                                // The request is sent once more; its response is attached to an unknown error,
                                // and a failing second request counts as a network failure too
                                else -> runCatching { NetworkResponse.UnknownError(e, client.get(resourceUrl)) }
                                    .getOrElse { remoteOrInternetNotAvailable() }
                            }
                    }
                }
            )

        logE(this, "!Update response $resourceUrl :: $networkResponse")

        // Each listed NetworkResponse subtype is handled here; the four failure kinds share
        // createError.
        return when (networkResponse) {
            is NetworkResponse.Success -> {
                logE(this, "!Update body = ${networkResponse.body}")

                val fileNetwork = networkResponse.body as YandexResource
                FileInfoBase(fileNetwork.name, fileNetwork.size, fileNetwork.md5, fileNetwork.sha256, fileNetwork.file)
            }
            is NetworkResponse.ServerError -> {
                logE(this, "!Update NetworkResponse.ServerError")
                // The server's error message is paired with the HTTP status rendered as a string
                // code.
                NetworkResult.Error((networkResponse.body as YandexError).message, networkResponse.code.toString())
            }
            is NetworkResponse.NetworkError,
            is NetworkResponse.UnknownError,
            is NetworkResponse.InternetNotAvailable,
            is NetworkResponse.RemoteNotAvailable -> createError(context, networkResponse)
        }
    }

    override suspend fun <T, A> downloadFile(context: Context, fileInfoBase: FileInfoBase, action: A, outputStream: OutputStream, onProgress: (Long, Long, Long) -> Unit): NetworkResult<T?> {
        // Without an HttpClient, the result is a NetworkError with an empty message.
        val client : HttpClient = (action as? HttpClient) ?: return NetworkResult.NetworkError("")

        return runCatching {
            // prepareGet with execute reads the body as a stream inside the block instead of
            // loading it whole.
            client
            .prepareGet(fileInfoBase.file) {
                // All three timeouts are raised to the maximum for this request only, so a long
                // download is not cut off by them.
                timeout {
                    requestTimeoutMillis = Long.MAX_VALUE
                    connectTimeoutMillis = Long.MAX_VALUE
                    socketTimeoutMillis = Long.MAX_VALUE
                }
            }.execute { httpResponse ->
                if (!httpResponse.status.isSuccess()) {
                    val statusCode = httpResponse.status.value
                    val errorText = httpResponse.bodyAsBytes()
                    // The raw error bytes and the status string are returned from execute and
                    // passed through unchanged by onSuccess.
                    return@execute NetworkResult.Error(errorText, statusCode.toString())
                }
                // A missing length becomes -1 and aborts the download. A length of 0 becomes 1 so
                // the percentage never divides by zero; an empty body then skips the loop.
                var totalBytes = httpResponse.contentLength() ?: -1
                if (totalBytes == 0L) totalBytes = 1
                if (totalBytes < 0) {
                    throw Exception("Unknown Content-Length")
                }
                // The digest order matches the md5, sha256 order of the list checked below, which
                // pairs them by index.
                val digests = listOf(MessageDigest.getInstance("MD5"), MessageDigest.getInstance("SHA-256"))

                val channel: ByteReadChannel = httpResponse.body()
                var downloadedBytes: Long = 0
                // use closes the caller's stream once the loop ends, including when a read or
                // write throws.
                outputStream.use { out ->
                    while (!channel.exhausted()) {
                        // Each pass reads at most DEFAULT_BUFFER_SIZE bytes. They are copied into
                        // one array so the same bytes go to the output and to both digests.
                        val chunk = channel.readRemaining(DEFAULT_BUFFER_SIZE.toLong())
                        val chunkStream = ByteArrayOutputStream()
                        downloadedBytes += chunk.transferTo(chunkStream.asSink())
                        val bytes = chunkStream.toByteArray()
                        out.write(bytes)
                        for (dig in digests) dig.update(bytes)
                        // The percentage uses integer division; 4096 of 10000 bytes reports 40.
                        onProgress(downloadedBytes, totalBytes, downloadedBytes * 100 / totalBytes)
                    }
                }
                // The file passes only if its size matches and both hex digests equal the metadata
                // values, ignoring case.
                var check = fileInfoBase.size == downloadedBytes
                listOf(fileInfoBase.md5, fileInfoBase.sha256).forEachIndexed { index, value ->
                    val digestValue = digests.getOrNull(index)?.digest()?.joinToString("") { "%02x".format(it) } ?: ""
                    logE(this, "!Update value :: $value")
                    logE(this, "!Update digest :: $digestValue")
                    check = check && value.equals(digestValue, ignoreCase = true)
                }
                // A mismatch throws, and onFailure turns the message into a NetworkError; on a
                // match, execute yields Unit, which onSuccess maps to Success(null).
                if (!check) throw Exception(context?.getString(R.string.updating_file_corrupted) ?: "\u2639")
            }
        }.fold(
            // A non-2xx status comes back from execute as its NetworkResult.Error.
            onSuccess = { it as? NetworkResult<T?> ?: NetworkResult.Success(null) },
            onFailure = { NetworkResult.NetworkError(it.localizedMessage ?: "") }
        )
   }
}
