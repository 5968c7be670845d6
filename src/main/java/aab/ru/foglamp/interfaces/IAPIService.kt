/*
 * Declares the client contract for the fog lamp connection: finding the server address, resolving
 * a local name, sending commands and uploads, and streaming FogLamp state over a WebSocket. A
 * search starts with startSearchServerAddress, which reports the found URL through callBackDone,
 * and ends with stopSearchServerAddress. Two members have default bodies that turn embedded byte
 * arrays into strings: one picks a host string by a flag, the other returns Wi-Fi credentials.
 */
package aab.ru.foglamp.interfaces

import aab.ru.foglamp.models.fog.FogLamp
import aab.ru.foglamp.models.fog.FogLampCommand
import aab.ru.foglamp.utils.toUTF8
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import java.io.ByteArrayOutputStream
import java.util.zip.Inflater

interface IAPIService {
    /**
     * isInit selects one of two fixed byte arrays, which toUTF8 converts into the returned host
     * string; implementations may override this.
     */
    fun getInnerBaseURL(isInit: Boolean): String {
        return (
            if (isInit) {
                byteArrayOf(49, 57, 50, 46, 49, 54, 56, 46, 52, 46, 49)
            } else {
                byteArrayOf(119, 105, 102, 105, 114, 101, 108, 101, 46, 108, 111, 99, 97, 108)
            }
        ).toUTF8()
    }

    fun resolveLocalUrlToIp(localUrl: String): String

    suspend fun <T> startSearchServerAddress(
        isInit: Boolean, wiFiState: T,
        scope: CoroutineScope,
        callBackDone: (url: String) -> Unit
    )

    suspend fun sendFogLampCommand(fogLampCommand: FogLampCommand): Boolean

    suspend fun websocketStream(ip: String): Flow<FogLamp>

    suspend fun sendUpload(data: ByteArray): Boolean

    suspend fun stopSearchServerAddress()

    /*
     * возвращает авторизационные данные для подключения к wifi
     * */
    suspend fun getWiFiAuthorization(params: Array<String>): Pair<String, String> =
        runCatching {
            val securityBase64Strings = arrayOf(
                byteArrayOf(
                    120,
                    -100,
                    115,
                    76,
                    -55,
                    -51,
                    -52,
                    -117,
                    15,
                    -49,
                    116,
                    -53,
                    4,
                    0,
                    20,
                    90,
                    3,
                    -72,
                    0,
                    0,
                    0,
                    0,
                    0,
                    0,
                    0,
                    0,
                    0,
                    0,
                    0,
                    0,
                    0,
                    0,
                    0,
                    0,
                    0,
                    0,
                    0,
                    0,
                    0,
                    0,
                    0
                ),
                byteArrayOf(
                    120,
                    -100,
                    51,
                    48,
                    52,
                    50,
                    54,
                    49,
                    53,
                    51,
                    -73,
                    -80,
                    4,
                    0,
                    10,
                    -1,
                    2,
                    14,
                    0,
                    0,
                    0,
                    0,
                    0,
                    0,
                    0,
                    0,
                    0,
                    0,
                    0,
                    0,
                    0,
                    0,
                    0,
                    0,
                    0,
                    0,
                    0,
                    0,
                    0,
                    0,
                )
            )
            // Non-empty params take priority: elements 0 and 1 become the pair, and a missing one
            // becomes an empty string, so ["a"] gives ("a", ""). Because runCatching is inline,
            // this return leaves the whole function directly.
            if (params.isNotEmpty()) {
                return Pair(params.getOrNull(0) ?: "", params.getOrNull(1) ?: "")
            }
            securityBase64Strings.forEachIndexed { index, bytes ->
                val decompresser = Inflater()
                val outputStream = ByteArrayOutputStream()
                outputStream.use {
                    val buffer = ByteArray(1024)
                    decompresser.setInput(bytes)
                    var resultLen = -1
                    // inflate returns 0 once it can produce no more output, which ends the loop;
                    // each earlier chunk of up to 1024 bytes is appended to the stream.
                    while (resultLen != 0) {
                        resultLen = decompresser.inflate(buffer)
                        it.write(buffer, 0, resultLen)
                    }
                    decompresser.end()
                    securityBase64Strings[index] = it.toByteArray()
                }
            }
            // The bytes are decoded with the platform default charset. Any exception thrown above,
            // such as a DataFormatException from inflate, is caught by runCatching and folded into
            // a pair of empty strings.
            return Pair(String(securityBase64Strings[0]), String(securityBase64Strings[1]))
        }.fold(
            { it },
            { exception ->
                Pair("", "")
            })
}
