/*
 * Starts one IO-dispatched check per address, polls until a result appears or all checks stop,
 * then cancels and awaits the rest.
 */
package aab.ru.foglamp.models

import io.ktor.client.HttpClient
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.yield

internal suspend fun APIService.checkIpJobs(
    scope: CoroutineScope,
    listIP: List<String>,
    result: Ref.ObjectRef<Pair<String, ByteArray>?>,
    client: HttpClient,
    mutex: Mutex
) {
    val jobs = listIP.map { ip ->
        scope.async(Dispatchers.IO) {
            checkIpJob(result, client, ip, mutex)
        }
    }
    // Wait until an address is found or every check has finished
    while (result.element == null && jobs.any { it.isActive }) yield()
    // Cancelling stops the remaining probes once a result is known; joinAll then waits for them so
    // none outlives this call.
    jobs.forEach { it.cancel() }
    jobs.joinAll()
}
