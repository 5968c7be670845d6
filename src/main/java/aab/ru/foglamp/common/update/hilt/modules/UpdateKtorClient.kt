/*
 * Marks the Ktor HttpClient that Hilt provides for update requests.
 */
package aab.ru.foglamp.common.update.hilt.modules

import javax.inject.Qualifier

@Qualifier
@Retention(AnnotationRetention.BINARY)
annotation class UpdateKtorClient
