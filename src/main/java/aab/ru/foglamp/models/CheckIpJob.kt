/*
 * Probes one address and records its result in the shared holder if no other check has filled it.
 */
package aab.ru.foglamp.models

import io.ktor.client.HttpClient
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

internal suspend fun APIService.checkIpJob(
    result: Ref.ObjectRef<Pair<String, ByteArray>?>,
    client: HttpClient,
    ip: String,
    mutex: Mutex
) {
    delay(10L)
    // Skips the probe once another check has succeeded.
    if (result.element != null) return
    val res = isIpAvailable(client, ip) ?: return
    // Only the first available address is kept
    mutex.withLock {
        if (result.element == null) result.element = res
    }
}
