/*
 * Builds one shared Ktor client on the OkHttp engine for the update feature, logging all traffic,
 * effectively disabling timeouts and decoding JSON leniently. Because the provider is scoped to
 * the singleton component, Hilt creates the client once and injects that same instance wherever
 * the UpdateKtorClient qualifier is requested.
 */
package aab.ru.foglamp.common.update.hilt.modules

import aab.ru.foglamp.utils.logE
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent
import io.ktor.client.HttpClient
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.logging.LogLevel
import io.ktor.client.plugins.logging.Logger
import io.ktor.client.plugins.logging.Logging
import io.ktor.serialization.kotlinx.json.json
import javax.inject.Singleton
import kotlinx.serialization.json.Json

@Module
@InstallIn(SingletonComponent::class)
object UpdateNetworkModule {

    @Singleton
    // server connection via http
    @UpdateKtorClient
    @Provides
    fun getUpdateKtorHttpClient(): HttpClient {
        return HttpClient(OkHttp) {
            // The config block is empty, so OkHttp runs with its default builder settings.
            engine {
                // this: OkHttpConfig
                config {
                    // this: OkHttpClient.Builder
                }
            }
            install(Logging) {
                logger = object : Logger {
                    override fun log(message: String) {
                        // Here this is the anonymous Logger, not the module, so that object is
                        // what logE receives.
                        logE(this, "!Logger Ktor => $message")
                    }
                }
                level = LogLevel.ALL
            }
            install(HttpTimeout) {
                // makes max possible timeouts
                val timeout = Long.MAX_VALUE
                connectTimeoutMillis = timeout
                requestTimeoutMillis = timeout
                socketTimeoutMillis = timeout
            }
            install(ContentNegotiation) {
                json(
                    Json {
                        prettyPrint = true
                        isLenient = true
                        // Unknown server fields are skipped rather than failing decoding, while
                        // prettyPrint only shapes encoded request bodies.
                        ignoreUnknownKeys = true
                    }
                )
            }
        }
    }
}
