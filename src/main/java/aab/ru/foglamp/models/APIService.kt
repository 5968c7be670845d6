/*
 * Talks to the lamp over HTTP and WebSockets on port 81. It finds the lamp's address on the local
 * network, keeps a reconnecting WebSocket stream of lamp states, and sends commands and upload
 * packets. A Wi-Fi state event enters startSearchServerAddress, which derives a starting address
 * and passes it, with this service, to DnsAddressSearch through parseDNSAddress. The internal
 * members isIpAvailable, checkIpAvailable and parseFrame probe candidate addresses by reading one
 * greeting frame from each. The send methods write to webSocketSession and report false whenever
 * it is null or the send fails.
 */
package aab.ru.foglamp.models

import aab.ru.foglamp.interfaces.IAPIService
import aab.ru.foglamp.interfaces.OkHttpClientFactory
import aab.ru.foglamp.models.fog.FogLamp
import aab.ru.foglamp.models.fog.FogLampCommand
import aab.ru.foglamp.utils.formatDuration
import aab.ru.foglamp.utils.logE
import android.text.format.Formatter
import io.ktor.client.HttpClient
import io.ktor.client.plugins.websocket.ws
import io.ktor.client.plugins.websocket.webSocket
import io.ktor.client.request.forms.submitForm
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsBytes
import io.ktor.http.HttpMethod
import io.ktor.http.parameters
import io.ktor.websocket.Frame
import io.ktor.websocket.WebSocketSession
import io.ktor.websocket.close
import io.ktor.websocket.readBytes
import io.ktor.websocket.readReason
import io.ktor.websocket.readText
import java.net.InetAddress
import kotlin.jvm.internal.Ref
import javax.inject.Inject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

class APIService @Inject constructor(
    private val httpClient: HttpClient,
    private val okHttpClientFactory: OkHttpClientFactory
) : IAPIService {

    /**
     * Handle of the running address search. stopSearchServerAddress cancels it, and that
     * cancellation still fires the completion callback attached in parseDNSAddress.
     */
    private var jobSearchServerAddress: Job? = null
    /**
     * Session that sendFogLampCommand and sendUpload write to. websocketStream closes it before
     * each connect and after each connection ends.
     */
    internal var webSocketSession: WebSocketSession? = null

    /**
     * Both overrides only forward to the interface's default bodies.
     */
    override fun getInnerBaseURL(isRemote: Boolean): String {
        return super.getInnerBaseURL(isRemote)
    }

    override suspend fun getWiFiAuthorization(params: Array<String>): Pair<String, String> {
        return super.getWiFiAuthorization(params)
    }

    /**
     * Opens a WebSocket on port 81 to a host built from the given url, or from the remote base URL
     * when url is empty, and applies the session timeout. Before that, getActionIdle is bounded to
     * 15 s and yields null if it runs out. Any exception becomes NetworkError carrying its
     * message; otherwise the result is Success with an empty string. The unchecked cast to T holds
     * only when the caller expects an ApiResult.
     */
    @Suppress("UNCHECKED_CAST")
    private suspend fun <T> getAction(
        action: APIServiceAction,
        url: String = ""
    ): T {
        val endpoint = action.path
        delay(100)
        // config {} builds a separate client from httpClient, and use closes that copy when the
        // block ends.
        return httpClient.config {
        }.use { client: HttpClient ->

            val job = withTimeoutOrNull(15000) {
                run {
                    getActionIdle()
                }
            }
            try {
                val baseUrl = url.ifEmpty { getInnerBaseURL(true) }
                client.webSocket(
                    HttpMethod.Get,
                    host = "${baseUrl}12",
                    port = 81
                ) {
                    applySessionTimeout(this)
                }

                ApiResult.Success(action, "") as T
            } catch (e: Exception) {
                logE("Path: $endpoint :: ${e.localizedMessage ?: ""}")
                ApiResult.NetworkError<String>(action, e.localizedMessage ?: "") as T
            }
        }
    }

    @Suppress("UNCHECKED_CAST")
    private suspend fun <T> postAction(
        action: APIServiceAction,
        url: String = ""
    ): T {
        val endpoint = action.path
        val formData: Map<String, String> = (action.params as? Map<String, String>) ?: emptyMap()
        delay(100)
        return httpClient.config {
        }.use { client: HttpClient ->
            try {
                val baseUrl = url.ifEmpty { getInnerBaseURL(true) }
                val response: HttpResponse = client.submitForm(
                    url = "http://${baseUrl}/${endpoint}",
                    formParameters = parameters {
                        formData.forEach { (key, value) -> append(key, value) }
                    },
                    encodeInQuery = true
                )
                val httpCode = response.status.value
                val bytes = response.bodyAsBytes()
                // Any 2xx status yields Success with the body bytes. Other statuses still carry
                // the body plus the code as text, so a 404 gives Error(action, bytes, "404").
                if (httpCode in 200..299) {
                    ApiResult.Success(action, bytes) as T
                } else {
                    ApiResult.Error(action, bytes, httpCode.toString()) as T
                }
            } catch (e: Exception) {
                logE("Path: $endpoint :: ${e.localizedMessage ?: ""}")
                ApiResult.NetworkError<ByteArray>(action, e.localizedMessage ?: "") as T
            }
        }
    }

    /**
     * Reads exactly one frame. A positive frameTimeOut bounds the wait and throws
     * TimeoutCancellationException when it passes; zero or less waits indefinitely. Text frames
     * come back as-is, binary ones as the string FogLamp.bytesToJson builds, and Close or control
     * frames give null.
     */
    internal suspend fun parseFrame(incoming: ReceiveChannel<Frame>, frameTimeOut: Long): String? {
        var result: String? = null
        val frame: Frame = if (frameTimeOut > 0) {
            withTimeout(frameTimeOut) {
                incoming.receive()
            }
        } else {
            incoming.receive()
        }
        when (frame) {
            is Frame.Text -> {
                val receivedText = frame.readText()
                result = receivedText
                logE("!!!RESULT SOCKET Frame.Text :: ${receivedText}")
            }

            is Frame.Binary -> {
                var jsonString = FogLamp.bytesToJson(frame.readBytes())
                result = jsonString
                logE("!!!RESULT SOCKET Frame.Binary :: $jsonString")
            }

            is Frame.Close -> {
                logE("!!!SOCKET Frame.Close :: ${frame.readReason()}")
            }

            else -> {}
        }
        return result
    }

    /**
     * Connects to ip on port 81, waits up to 5 s for the first frame and returns the ip with that
     * frame's text as UTF-8 bytes. Connection errors, a timeout or a null frame result all give
     * null.
     */
    internal suspend fun isIpAvailable(client: HttpClient, ip: String): Pair<String, ByteArray>? {
        var frameText: String? = null
        return try {
            val frameTimeOut = 5000L
            val isCheck = true
            logE("!!!SOCKET IP :: $ip")
            client.ws(
                host = ip,
                port = 81
            ) {
                if (isCheck) {
                    frameText = parseFrame(incoming, frameTimeOut)
                }
            }
            logE("!!!RESULT SOCKET OK :: $ip : $frameText")
            // A session that ends without a text or binary frame leaves frameText null. Throwing here
            // routes it to the catch, so that IP reports null.
            Pair(ip, (frameText ?: throw Exception("")).toByteArray(charset = Charsets.UTF_8))
        } catch (e: Exception) {
            logE("!!!SOCKET ERR :: $ip")
            null
        }
    }

    /**
     * Probes listIP with a fresh client under a 50 s overall limit, and checkIpAvailableScope
     * fills found using the shared mutex. With no hit the result is Pair("", empty bytes). Passing
     * the limit throws TimeoutCancellationException out of this method after the client is closed.
     */
    internal suspend fun checkIpAvailable(listIP: List<String>): Pair<String, ByteArray> {
        val client = okHttpClientFactory.create()
        val mutex = Mutex()
        var result: Pair<String, ByteArray>? = null
        try {
            withTimeout(50000) {
                val found = Ref.ObjectRef<Pair<String, ByteArray>?>()
                checkIpAvailableScope(listIP, found, client, mutex)
                result = found.element
            }
        } finally {
            // Обязательно закрываем клиент в блоке finally
            client.close()
            // Waits for the client's job to finish, so its resources are released before
            // returning.
            client.coroutineContext.job.join()
        }
        return result ?: Pair("", ByteArray(0))
    }

    /**
     * Runs DnsAddressSearch in a new job in scope and reports the address it finds through
     * callBackDone on completion. The completion handler also runs after cancellation or failure,
     * passing whatever result holds at that point, or "" if the search never finished.
     */
    private fun parseDNSAddress(
        isInit: Boolean,
        scope: CoroutineScope,
        dnsAddress: String,
        callBackDone: (String) -> Unit
    ) {
        val startTime = System.currentTimeMillis()
        var result = ""
        jobSearchServerAddress = scope.launch {
            val address = Ref.ObjectRef<String>().apply { element = "" }
            DnsAddressSearch(dnsAddress, this@APIService, address).search(this)
            result = address.element
        }
        jobSearchServerAddress?.invokeOnCompletion {
            val endTime = System.currentTimeMillis()
            val duration = endTime - startTime
            logE("Search ip end :: ${duration.formatDuration()} (${duration})")
            callBackDone.invoke(
                result
            )
        }
    }

    /**
     * Only the two address-bearing events start a search. Lost, unrecognised states and
     * non-WiFiState values report "" at once. CapabilitiesChanged, Available and Connected do
     * nothing and never call callBackDone.
     */
    override suspend fun <T> startSearchServerAddress(isInit:Boolean, wiFiState: T, scope: CoroutineScope, callBackDone: (String) -> Unit) {
        if(wiFiState is WiFiState) {
            var dnsAddress = ""
            logE("wiFiState :: $wiFiState")
            when (wiFiState) {
                is WiFiState.WM_NETWORK_STATE_CHANGED_ACTION -> {
                    dnsAddress =
                        Formatter.formatIpAddress(wiFiState.wifiManager?.dhcpInfo?.gateway ?: 0x0)
                    logE("dnsAddress WM_NETWORK_STATE_CHANGED_ACTION = $dnsAddress")
                    parseDNSAddress(
                        isInit,
                        scope,
                        dnsAddress,
                        callBackDone
                    )
                }

                is WiFiState.LinkPropertiesChanged -> {
                    dnsAddress = ""
                    // Extract IP addresses assigned to this interface
                    val linkAddresses = wiFiState.linkProperties.linkAddresses
                    dnsAddress = linkAddresses.lastOrNull { it.prefixLength == 24 }?.address?.hostAddress ?: ""
                    dnsAddress = dnsAddress.trim()
                    logE("dnsAddress = $dnsAddress")
                    parseDNSAddress(
                        isInit,
                        scope,
                        dnsAddress,
                        callBackDone
                    )
                }

                is WiFiState.Lost -> {
                    // cancelAndJoin fires the search job's completion handler, so callBackDone can
                    // also be called from parseDNSAddress before this "" call.
                    stopSearchServerAddress()
                    callBackDone.invoke(
                        ""
                    )
                }

                is WiFiState.CapabilitiesChanged -> {}
                is WiFiState.Available -> {}

                WiFiState.Connected -> {}

                else -> {
                    logE("else :: $wiFiState")
                    callBackDone.invoke(
                        ""
                    )
                }
            }
        } else {
            callBackDone.invoke(
                ""
            )
        }
    }

    override suspend fun stopSearchServerAddress() {
        logE("stopSearchServerAddress()")
        jobSearchServerAddress?.cancelAndJoin()
    }

        /**
         * Emits FogLamp states through WebSocketStreamReader, which gets a 5 s frame timeout and
         * this producer scope. Each pass closes any held session, connects to ip on port 81 and
         * reads until the connection ends. Errors are swallowed, and the loop reconnects after 1 s
         * while the producer is active. One client serves every reconnect.
         */
        @OptIn(ExperimentalCoroutinesApi::class)
    override suspend fun websocketStream(ip: String): Flow<FogLamp> = callbackFlow {
        val client = okHttpClientFactory.create()
        while (isActive) {
            try {
            webSocketSession?.close()
            client.ws(
                host = ip,
                port = 81
            ) {
                WebSocketStreamReader(this@APIService, 5000L, this@callbackFlow).read(this)
            }
            } catch (e: Exception) {
                // reconnect after the delay below
            } finally {
                logE("!!!WS SOCKET finally :: Connection closed")
                webSocketSession?.close()
            }
            delay(1000)
            logE("!!!WS SOCKET RECONNECT")
        }
        // Reached only once the loop sees the scope inactive; it closes the shared client.
        awaitClose {
            client.close()
            logE("!!!WS Result awaitClose websocketStream")
        }
    }

    /**
     * Encodes the command as JSON and sends it as one text frame. A null session, where the !!
     * throws, or a failed send returns false.
     */
    override suspend fun sendFogLampCommand(fogLampCommand: FogLampCommand): Boolean {
        var result = false
        try {
            val json = Json.encodeToString<FogLampCommand>(fogLampCommand)
            logE("!!!Result sendFogLampCommand json $json")
            webSocketSession!!.send(Frame.Text(json))
            result = true
        } catch (_: Exception) {
        }
        return result
    }

    /**
     * Sends data as one binary frame, and returns false if no session is held or the send throws.
     */
    override suspend fun sendUpload(data: ByteArray): Boolean {
        var result = false
        try {
            // fin = true: each packet is a whole message.
            webSocketSession!!.send(Frame.Binary(true, data))
            result = true
        } catch (_: Exception) {
        }
        return result
    }

    /**
     * getAllByName returns an IP literal unchanged and otherwise does a blocking DNS lookup, which
     * throws on Android's main thread. The first resolved address wins, and any failure returns
     * localUrl.
     */
    override fun resolveLocalUrlToIp(localUrl: String): String {
        return try {
            // Использование метода getAllByName класса InetAddress для получения IP адресов по хосту
            val inetAddresses: Array<InetAddress> = InetAddress.getAllByName(localUrl)

            // Выбор первого IP адреса, если имеется несколько
            // Вернуть первый IP адрес, если доступен, или возвращаем оригинальный URL в случае ошибки
            inetAddresses.firstOrNull()?.hostAddress ?: localUrl
        } catch (e: Exception) {
            // Обработка исключения, если не удается выполнить разрешение DNS
            localUrl // В случае ошибки вернем оригинальный URL
        }
    }
}
