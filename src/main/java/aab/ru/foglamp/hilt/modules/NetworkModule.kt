/*
 * Supplies the app's networking objects to Hilt's singleton component: a ktor HttpClient on an
 * OkHttp engine with WebSockets and logging installed, an OkHttpClientFactory, and an IAPIService
 * built from both. Dagger fills getApiService's parameters from the other two providers, so the
 * API service shares the one HttpClient instance.
 */
package aab.ru.foglamp.hilt.modules

import aab.ru.foglamp.interfaces.IAPIService
import aab.ru.foglamp.interfaces.OkHttpClientFactory
import aab.ru.foglamp.interfaces.OkHttpClientFactoryImpl
import aab.ru.foglamp.models.APIService
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent
import io.ktor.client.HttpClient
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.plugins.logging.ANDROID
import io.ktor.client.plugins.logging.LogLevel
import io.ktor.client.plugins.logging.Logger
import io.ktor.client.plugins.logging.Logging
import io.ktor.client.plugins.websocket.WebSockets
import okhttp3.OkHttpClient
import java.util.concurrent.TimeUnit
import javax.inject.Singleton

@Module
@InstallIn(SingletonComponent::class)
object NetworkModule {
    @Singleton
    @Provides
    fun getOkHttpClient(): HttpClient = HttpClient(OkHttp) {
        install(WebSockets)
        engine {
            // OkHttp sends a WebSocket ping every 20 seconds on sockets opened through this
            // client, so idle connections keep traffic flowing.
            preconfigured = OkHttpClient.Builder()
                .pingInterval(20, TimeUnit.SECONDS)
                .build()
        }
        install(Logging) {
            logger = Logger.ANDROID
            level = LogLevel.ALL
            // Discards all log messages
            logger = object : Logger {
                override fun log(message: String) {
                }
            }
        }
    }

    /**
     * Unscoped, so every injection point gets a new factory instance.
     */
    @Provides
    fun provideOkHttpClientFactory(): OkHttpClientFactory = OkHttpClientFactoryImpl()

    @Singleton
    @Provides
    fun getApiService(
        httpClient: HttpClient,
        okHttpClientFactory: OkHttpClientFactory
    ): IAPIService = aab.ru.foglamp.models.APIService(httpClient, okHttpClientFactory)

}
