/*
 * Builds a Ktor HttpClient on the OkHttp engine with the WebSockets plugin installed. It wraps a
 * preconfigured OkHttpClient that sends a ping every 20 seconds on open WebSockets. Every create
 * call returns a new client.
 */
package aab.ru.foglamp.interfaces

import io.ktor.client.HttpClient
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.plugins.websocket.WebSockets
import java.util.concurrent.TimeUnit
import javax.inject.Inject
import okhttp3.OkHttpClient

class OkHttpClientFactoryImpl @Inject constructor(
) : OkHttpClientFactory {
    override fun create(): HttpClient {
        return HttpClient(OkHttp) {
            install(WebSockets)
            engine {
                preconfigured = OkHttpClient.Builder()
                    .pingInterval(20, TimeUnit.SECONDS)
                    .build()
            }
        }
    }
}
