/*
 * Declares a factory that returns a Ktor HttpClient from create.
 */
package aab.ru.foglamp.interfaces

import io.ktor.client.HttpClient

interface OkHttpClientFactory {
    fun create(): HttpClient
}
